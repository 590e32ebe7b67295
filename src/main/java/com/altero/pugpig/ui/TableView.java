/*
 * Shows a single-section table on top of ListView: a DataSource supplies the row count and builds
 * each row's cell, and an optional Delegate gives row heights, can veto or redirect selection, and
 * sees each cell before display. While the adapter builds a row, the recycled view and the row's
 * width and height sit in shared fields, so cellWithIdentifier and
 * dequeueReusableCellWithIdentifier are meant to be called from inside
 * tableViewCellForRowAtIndexPath. setDataSource must come before reloadData or
 * reloadRowsAtIndexPaths. A strip shadowWidth pixels wide is kept in the right padding, and draw
 * paints a gradient shadow there.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Region.Op;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

class TableView extends ListView {
	
	protected TableView(Context context) { super(context); initControl(); }
	protected TableView(Context context, AttributeSet attrs) { super(context, attrs); initControl(); }
	protected TableView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); initControl(); }
	
	private TableAdapter adapter;
	private Delegate delegate;
	            
	private void initControl() {
		// The transparent selector, absent divider and zero cache hint keep the list from drawing
		// its own highlight or separators, so each cell fully controls how its row looks.
		super.setSelector(new ColorDrawable(Color.TRANSPARENT));
		super.setDivider(null);
		super.setDividerHeight(0);
		ViewUtils.disableViewOverscroll(this);
		super.setCacheColorHint(0);
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (delegate != null) {
					Integer indexPath = position;
					// The delegate may return null to cancel the selection, or another index to
					// redirect it; the did-select call receives the returned index.
					indexPath = delegate.tableViewWillSelectRowAtIndexPath(TableView.this, indexPath);
					if (indexPath != null)
						delegate.tableViewDidSelectRowAtIndexPath(TableView.this, indexPath);
				}
			}
		});
		
		// Until content insets are set, the only right padding is the shadow strip (5 pixels by
		// default).
		setPadding(0, 0, shadowWidth, 0);
	}
			
	protected void setDataSource(DataSource dataSource) { 
		adapter = new TableAdapter(dataSource);
		setAdapter(adapter);
	}
	protected void setDelegate(Delegate delegate) { this.delegate = delegate; }
	protected void setContentInsets(EdgeInsets edgeInsets) {
		// The shadow width is added to the right inset so that rows never overlap the shadow
		// strip.
		setPadding(edgeInsets.left, edgeInsets.top, edgeInsets.right+shadowWidth, edgeInsets.bottom);
	}
	private int shadowWidth = 5;
	public void setShadowWidth(int shadowWidth) { 
		// The old width is swapped out of the right padding: right padding 15 with old width 5 and
		// new width 8 becomes 18, so a content inset of 10 is kept.
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight()-this.shadowWidth + shadowWidth, getPaddingBottom());
		this.shadowWidth = shadowWidth;
		invalidate();
	}
	protected int getContentWidth() {
		// Gives the same value that getView stores in cellWidth for each row.
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}
	
	protected void reloadData() { adapter.notifyDataSetChanged(); }
	protected void reloadRowsAtIndexPaths(ArrayList indexPaths) {
		int start = getFirstVisiblePosition();
		int end = getLastVisiblePosition();
		for (Integer i : (ArrayList<Integer>)indexPaths) {
			if (i>=start && i<=end) {
				// Visible children are indexed from the first visible row, so row i is child
				// i-start.
				View v = getChildAt(i-start);
				// The on-screen view is passed as the recycled view so the data source can refill
				// it in place through dequeueReusableCellWithIdentifier; the view getView returns
				// is not put into the list, so the change shows only when that same view is
				// reused. Rows off screen are rebuilt when they scroll into view.
				adapter.getView(i, v, this);
			}
		}
	}
	protected void scrollToRowAtIndexPath(Integer indexPath) { smoothScrollToPosition(indexPath); }
	protected ViewGroup cellWithIdentifier(String identifier) {
		ViewGroup cell = new RelativeLayout(getContext());
		// The tag is what dequeueReusableCellWithIdentifier later compares against the identifier.
		cell.setTag(identifier);
		cell.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
		// The size comes from the row being built in getView, and the cell is laid out at once so
		// its children can use that size before the list measures it.
		cell.layout(0, 0, cellWidth, cellHeight);
		return cell;
	}
	protected ViewGroup dequeueReusableCellWithIdentifier(String identifier) {
		if (cell!=null) {
			// Any view handed to the list must carry a tag, or this line fails on a recycled view.
			String currentId = cell.getTag().toString();
			if (currentId.equals(identifier)) {
				// The recycled view is resized because the new row's height may differ from the
				// row it last showed.
				cell.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
				cell.layout(0, 0, cellWidth, cellHeight);
				return cell;
			}
		}
		return null;
	}
	
	private class TableAdapter extends BaseAdapter {
		private TableAdapter(DataSource dataSource) {
			this.dataSource = dataSource;
		}
		private DataSource dataSource;
		public int getCount() {
			return dataSource.tableViewNumberOfRowsInSection(TableView.this, 0);
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// the recycled view is exposed to dequeueReusableCellWithIdentifier while the data source builds the cell
			cell = (ViewGroup)v;
			// Pixels from the data source and delegate are cast to int, so a delegate height of
			// 44.7 becomes a 44-pixel row, and with no delegate the height is 0.
			cellWidth = TableView.this.getWidth() - TableView.this.getPaddingLeft() - TableView.this.getPaddingRight();
			cellHeight = 0;
			if (delegate != null)
				cellHeight		= (int)delegate.tableViewHeightForRowAtIndexPath(TableView.this, position);
			cell = dataSource.tableViewCellForRowAtIndexPath(TableView.this, position);
			if (delegate != null)
				delegate.tableViewWillDisplayCell(TableView.this, cell, position);
			View result = cell;
			// Clearing the field makes dequeueReusableCellWithIdentifier return null when called
			// outside getView.
			cell = null;
			return result;
		}
		@Override public int getItemViewType(int position) {
			// Because there is a single view type, the list may recycle any row into any other,
			// and the identifier check in dequeueReusableCellWithIdentifier decides whether the
			// recycled view is reused.
			return 0;
		}
		@Override public int getViewTypeCount() {
			return 1;
		}
	}
	
	private ViewGroup cell;
	private int cellWidth, cellHeight;
		
	interface DataSource {
		int tableViewNumberOfRowsInSection(TableView tableView, int section);
		ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath);
	}
	interface Delegate {
		Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath);
		void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath);
		void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath);
		float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath);
	}
	
	@Override public void draw(Canvas canvas) {
		// Clipping off the strip keeps list content from drawing under the shadow.
		if (shadowWidth > 0)
			canvas.clipRect(0, 0, canvas.getWidth()-shadowWidth, canvas.getHeight());
		super.draw(canvas);
		if (shadowWidth > 0) {
			// REPLACE widens the clip back to the whole canvas so the shadow can be drawn in the
			// strip.
			canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(), Op.REPLACE);
			if (shadowPaint == null) {
				// The gradient runs from dark grey to transparent over shadowWidth pixels and is
				// moved to the right edge; the paint is built on the first draw and kept.
				Shader shadowShader = new LinearGradient(0, 0, shadowWidth, 0, Color.DKGRAY, Color.TRANSPARENT, android.graphics.Shader.TileMode.CLAMP);
				Matrix trans = new Matrix();
				trans.setTranslate(getWidth()-shadowWidth, 0);
				shadowShader.setLocalMatrix(trans);
				shadowPaint = new Paint();
				shadowPaint.setShader(shadowShader);
			}
			canvas.drawRect(getWidth()-shadowWidth, 0, getWidth(), getHeight(), shadowPaint);
		}
	}
	private Paint shadowPaint;
		
}
