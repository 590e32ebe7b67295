/*
 * Builds one square card tile for an article in a section's horizontal row. Background colors,
 * text colors and font come from the current theme, and the article's own colors can override
 * them. The article constructor inflates the card layout into this view, finds the image and title
 * inside the card's first child, asks the delegate to load a page image, then paints the card.
 * Selection is only a stored flag, so callers set it and then call updateCard to switch between
 * the selection colors and the article colors.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;

/**
 * Class represents the articles in the horizontal list
 */
public class ArticleView extends LinearLayout
{
	/**
	 * Resolved once in the article constructor; updateCard reads these on every repaint.
	 */
	private int _articleBackgroundColor, _selectionBackgroundColor;
	private int _selectionTextColor, _articleTextColor;
    private Font _articleFont;
	private TextView _title;
	private boolean _selected = false;
	private CardView _cardView;

	public ArticleView(Context context)
	{
		super(context);
	}

	public ArticleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ArticleView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ArticleView(Context context, Article article, RecyclerViewDelegate recyclerViewDelegate)
	{
		super(context);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);

        PPTheme theme = PPTheme.currentTheme();

        _articleBackgroundColor   = theme.colorForKey("TableOfContents.Article.BackgroundColor");
        _selectionBackgroundColor = theme.colorForKey("TableOfContents.SelectionBackgroundColor");
        // Each text color goes through colorForBackgroundColor with the background it will sit on,
        // so the theme text color is matched to that card color.
        _selectionTextColor       = PPTheme.colorForBackgroundColor(theme.colorForKey("TableOfContents.SelectionTextColor"),
                                                                    _selectionBackgroundColor);
        _articleTextColor         = PPTheme.colorForBackgroundColor(theme.colorForKey("TableOfContents.Article.TextColor"),
                                                                    _articleBackgroundColor);
        // The fallback size is 14 divided by the display scale; for example, a scale of 2 gives a
        // default of 7.
        _articleFont              = theme.fontForKey("TableOfContents.Article.Font",
                                                                 14.0f / theme.displayScale());

		// An article color other than 65793 replaces the theme value, and it is used as given,
		// without the contrast step above; 65793 keeps the theme color.
		if (article.color()           != 65793)
            _articleTextColor      = article.color();
		if (article.backgroundColor() != 65793)
            _articleBackgroundColor = article.backgroundColor();

        // The tile is square, with both sides taken from article_item_height, and it has 10-pixel
        // margins on every side.
        int dimension = (int) getResources().getDimension(R.dimen.article_item_height);

        LayoutParams lparams = new LayoutParams(dimension, dimension);
		lparams.setMargins(10, 10, 10, 10);

		setLayoutParams(lparams);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view makes the inflated card a child of this layout, which
		// findViewById relies on next.
		inflater.inflate(R.layout.tableofcontents_tiled_article_item, this, true);

		_cardView = (CardView)findViewById(R.id.card_view);
		// The card's first child holds the image at index 0 as well as the title view.
		RelativeLayout rl = (RelativeLayout) _cardView.getChildAt(0);

		_title = getTitleTextView(rl);
		_title.setText(article.title());
		// Without a delegate, the image view keeps whatever the inflated layout gave it.
		if (recyclerViewDelegate != null)
		{
			ImageView imageView = (ImageView) rl.getChildAt(0);
			// The requested image size is 100 by 50, scaled to the display density.
			recyclerViewDelegate.loadImageViewForPageNumber(imageView, article.pageNumber(),
					new Size(PPTheme.currentTheme().scaleToDisplayDensity(100.0f),
							 PPTheme.currentTheme().scaleToDisplayDensity(50.0f)));
		}

		updateCard();
	}

	/**
	 * Looks for article_title, then section_title, and otherwise walks the children from index 1
	 * (index 0 is the image) to the first TextView. The holder also uses this to reach a tile's
	 * title.
	 */
	public static TextView getTitleTextView(RelativeLayout rl)
	{
		View textChild = rl.findViewById(R.id.article_title);
		if (textChild == null)
            textChild = rl.findViewById(R.id.section_title);
		if (textChild == null)
			for (int i = 1; i < rl.getChildCount(); i++)
			{
				textChild = rl.getChildAt(i);
				if (textChild instanceof TextView)
                    break;
			}
		return (TextView)textChild;
	}

	@Override
	public void setSelected(boolean selected)
	{
		_selected = selected;
	}

	@Override
	public boolean isSelected()
	{
		return _selected;
	}

	public void updateCard()
	{
		// The selected branch changes only the colors, so the typeface and size stay as the
		// constructor's unselected pass set them.
		if (_selected)
		{
			_cardView.setCardBackgroundColor(_selectionBackgroundColor);
			_title.setTextColor(_selectionTextColor);
		}
		else
		{
			_cardView.setCardBackgroundColor(_articleBackgroundColor);
			_title.setTextColor(_articleTextColor);
			_title.setTypeface(_articleFont.typeface);
			_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, _articleFont.size);
		}
	}
}
