/*
 * Shows one table-of-contents section: a title bar with expand and drag icons above a horizontal
 * strip of ArticleView tiles. bindData applies colors, rebuilds tiles when the section changes,
 * marks the selected article and records an edit-mode transition. That transition, together with
 * the expand or collapse animation, runs in updateSectionState when the strip is attached to a
 * window or the bar is clicked. finishedExpanding ends each animation, completes the transition
 * and swaps the expand icon for the drag icon. The selected token and the row-color flag are
 * static and shared by every holder.
 */
package com.altero.pugpig.ui.tableofcontents.tiles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTextView;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.tableofcontents.Article;
import com.altero.pugpig.ui.tableofcontents.RecyclerViewDelegate;
import com.altero.pugpig.ui.tableofcontents.Section;
import com.altero.pugpig.util.DeprecatedUtils;

import java.util.ArrayList;

public class TiledRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    /**
     * Written by the adapter and by selectArticleView whenever a tile is selected, so the most
     * recent selection in any row is the one every row matches against.
     */
    public static PPUniquePageToken selectedArticleToken = null;

    /**
     * When true, bindData paints the article strip in the section's color instead of the theme
     * ArticleRow color.
     */
    public static boolean articleRowHasSameBgColorAsSection = false;

	/**
	 * bindData sets Enabling or Disabling, and the state stays there until finishedExpanding moves
	 * it to Enabled or Disabled.
	 */
	private enum EditModeState { Disabled, Enabled, Enabling, Disabling }

	private final TextView sectionTitle;
	private final ImageView expandImage;
	private final ImageView dragImage;
	private final HorizontalScrollView horizontalScrollView;
	private final LinearLayout linearLayout;
	private final RecyclerViewDelegate recyclerViewDelegate;

	/**
	 * Set by the strip's attach listener; updateSectionState does nothing while this is false.
	 */
	private boolean isAttached = false;
	/**
	 * True while an animation runs; clicks are ignored, and updateSectionState retries later
	 * instead of starting another animation.
	 */
	private boolean isExpanding = false;
	/**
	 * Only a click gives the animations their full duration; any other update runs them with zero
	 * duration, so the row jumps straight to its state.
	 */
	private boolean isClick = false;
    private EditModeState editModeState = EditModeState.Disabled;
	private Section section = null;

	/**
	 * The constructor replaces this with the theme color, and bindData falls back to it when the
	 * section's own color is 65793.
	 */
	private int sectionBackgroundColor = 65793;

	public TiledRecyclerViewHolder (View itemLayoutView, RecyclerViewDelegate recyclerViewDelegate)
	{
		super(itemLayoutView);

		sectionTitle = (TextView) itemLayoutView.findViewById(R.id.sectionTitle);
		expandImage = (ImageView) itemLayoutView.findViewById(R.id.expand_group);
		dragImage = (ImageView) itemLayoutView.findViewById(R.id.drag_section);
		horizontalScrollView = (HorizontalScrollView) itemLayoutView.findViewById(R.id.horizontal_list);
		linearLayout = (LinearLayout) itemLayoutView.findViewById(R.id.linear_layout);
		itemView.setOnClickListener(TiledRecyclerViewHolder.this);

		this.recyclerViewDelegate = recyclerViewDelegate;

		// Section state is applied on attach, because the animations use the strip's measured
		// width and height; a recycled row that is attached again is brought up to date here.
		horizontalScrollView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
		{
			@Override
			public void onViewAttachedToWindow(View view)
			{
				isAttached = true;
				updateSectionState();
			}

			@Override
			public void onViewDetachedFromWindow(View view)
			{
				isAttached = false;
			}
		});

        PPTheme theme = PPTheme.currentTheme();

        sectionBackgroundColor = theme.colorForKey("TableOfContents.Section.BackgroundColor");
        // These theme colors and icons apply until bindData repaints them with the section's own
        // colors.
        PPTheme.setMaterialBackgroundColor(itemView, sectionBackgroundColor);

        int sectionTextColor = PPTheme.colorForBackgroundColor(theme.colorForKey("TableOfContents.Section.TextColor"),
                                                               sectionBackgroundColor);

        sectionTitle.setTextColor(sectionTextColor);

        Font font = theme.fontForKey("TableOfContents.Section.Font", 22.0f);
        sectionTitle.setTypeface(font.typeface);
        sectionTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);

        expandImage.setImageDrawable(new PPStateDrawable(R.drawable.collapse, sectionTextColor));
        dragImage.setImageDrawable(new PPStateDrawable(R.drawable.drag, sectionTextColor));

        PPTheme.setMaterialBackgroundColor(horizontalScrollView,
                                           theme.colorForKey("TableOfContents.ArticleRow.BackgroundColor"));
	}

	public void bindData(Section section, ArrayList<Article> articles, boolean editModeEnabled)
	{
        int bgColor = (section.backgroundColor() != 65793) ?
                        section.backgroundColor() : sectionBackgroundColor;

        PPTheme.setMaterialBackgroundColor(itemView, bgColor);
        if (articleRowHasSameBgColorAsSection)
            PPTheme.setMaterialBackgroundColor(horizontalScrollView, bgColor);

        int textColor = PPTheme.colorForBackgroundColor(section.color(), bgColor);

        sectionTitle.setTextColor(PPTheme.colorForBackgroundColor(textColor, bgColor));

        expandImage.setImageDrawable(new PPStateDrawable(R.drawable.collapse, textColor));
        dragImage.setImageDrawable(new PPStateDrawable(R.drawable.drag, textColor));

        // Compares identity: the same Section object keeps its tiles, while a different one clears
        // them and starts the transition that matches the requested mode.
        if (this.section != section)
		{
			this.section = section;
			linearLayout.removeAllViews();
			sectionTitle.setText(section.title());
            editModeState = editModeEnabled ? EditModeState.Enabling : EditModeState.Disabling;
		}
        else if (editModeEnabled && editModeState != EditModeState.Enabled)
            editModeState = EditModeState.Enabling;
        else if (!editModeEnabled && editModeState != EditModeState.Disabled)
            editModeState = EditModeState.Disabling;

		// Tiles are built only when the strip is empty; otherwise only their selection is
		// refreshed below.
		if (linearLayout.getChildCount() == 0)
		{
			for (final Article article : articles)
			{
				final ArticleView articleView = new ArticleView(linearLayout.getContext(), article, recyclerViewDelegate);
				articleView.setOnClickListener(articleClicked);
				articleView.setTag(article.token());

                // Sets each new tile's title to the theme article text color, matched to this
                // row's background.
                setTextColorForArticleView(articleView,
                                           PPTheme.colorForBackgroundColor(PPTheme.currentTheme().colorForKey("TableOfContents.Article.TextColor"),
                                                                           bgColor));

                linearLayout.addView(articleView);

				if (article.token() != null && article.token().equals(TiledRecyclerViewHolder.selectedArticleToken))
				{
					// Waits for the first layout so getLeft and getWidth are real when
					// selectArticleView scrolls; the listener removes itself, so it runs only
					// once.
					articleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
					{
						@Override
						public void onGlobalLayout()
						{
							DeprecatedUtils.removeOnGlobalLayoutListener(articleView, this);
							selectArticleView(articleView, true);
						}
					});
				}
			}
		}
		else
		{
			// Re-matches every tile against the shared token, which both selects the matching tile
			// and deselects the rest.
			for(int i = 0; i < linearLayout.getChildCount(); i++)
			{
				ArticleView articleView = (ArticleView) linearLayout.getChildAt(i);
				PPUniquePageToken token = (PPUniquePageToken) articleView.getTag();

				if (token != null && token.equals(TiledRecyclerViewHolder.selectedArticleToken))
					selectArticleView(articleView, true);
				else
					selectArticleView(articleView, false);
			}
		}

	}

    private void setTextColorForArticleView(ArticleView articleView, int textColor)
    {
        // Depends on the ArticleView layout: the card is its first child, the card's first child
        // is the RelativeLayout, and the title is a PPTextView.
        RelativeLayout rl = (RelativeLayout) ((CardView) articleView.getChildAt(0)).getChildAt(0);
        PPTextView titleView = (PPTextView) ArticleView.getTitleTextView(rl);
        titleView.setTextColor(textColor);
    }

	/**
	 * Selects the tapped tile, then reports its token to the delegate.
	 */
	private final View.OnClickListener articleClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			ArticleView articleView = (ArticleView)v;
			selectArticleView(articleView, true);

			if (recyclerViewDelegate != null)
				recyclerViewDelegate.contentsItemClicked((PPUniquePageToken)articleView.getTag());
		}
	};

	/**
	 * While an animation runs, this retries every 500 ms. Entering edit mode forces expanded to
	 * false, so an open section collapses; finishedExpanding then marks it Enabled and shows the
	 * drag icon.
	 */
	private void updateSectionState()
	{
		if (isAttached)
		{
            // When leaving edit mode, the drag icon is hidden at once, before the section
            // animates.
            if (editModeState == EditModeState.Disabling)
                showDragIcon(false);

			if (!isExpanding)
			{
				final boolean expanded = section.expanded() && editModeState != EditModeState.Enabling;
				animateIcon(expanded);
				animateSection(expanded);
			}
			else
			{
				new Handler().postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						updateSectionState();
					}
				}, 500);
			}
		}
	}

	private void animateIcon(boolean expanded)
	{
        // The icon rotates only outside edit mode; in edit mode, showDragIcon hides it.
        if (editModeState == EditModeState.Disabled || editModeState == EditModeState.Disabling)
        {
            if (expanded)
            {
                Animation rotateAnim = AnimationUtils.loadAnimation(expandImage.getContext(), R.anim.rotate_expand);
                if (!isClick)
                    rotateAnim.setDuration(0);
                expandImage.startAnimation(rotateAnim);
            }
            else
            {
                Animation rotateAnim = AnimationUtils.loadAnimation(expandImage.getContext(), R.anim.rotate_collapse);
                if (!isClick)
                    rotateAnim.setDuration(0);
                expandImage.startAnimation(rotateAnim);
            }
        }
	}

	private void animateSection(boolean expanded)
	{
        // Rows already Enabled are left untouched, and isExpanding stays false. On Lollipop and
        // later a circular reveal from the top-left corner is used; earlier versions use scale
        // animations and call finishedExpanding after a delay equal to the animation's duration.
        if (editModeState != EditModeState.Enabled)
        {
            isExpanding = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if (expanded)
                {
                    int finalRadius = Math.max(horizontalScrollView.getWidth(), horizontalScrollView.getHeight());
                    Animator anim = ViewAnimationUtils.createCircularReveal(horizontalScrollView, 0, 0, 0, finalRadius);
                    if (!isClick)
                        anim.setDuration(0);
                    anim.addListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            super.onAnimationEnd(animation);
                            finishedExpanding();
                        }
                    });
                    // The strip is made visible before the reveal starts so the growing clip is
                    // drawn; on collapse it becomes GONE only after the shrink ends.
                    horizontalScrollView.setVisibility(View.VISIBLE);
                    anim.start();
                }
                else
                {
                    int initialRadius = horizontalScrollView.getWidth();
                    Animator anim = ViewAnimationUtils.createCircularReveal(horizontalScrollView, 0, 0, initialRadius, 0);
                    if (!isClick)
                        anim.setDuration(0);
                    anim.addListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            super.onAnimationEnd(animation);
                            horizontalScrollView.setVisibility(View.GONE);
                            finishedExpanding();
                        }
                    });
                    anim.start();
                }
            }
            else
            {
                if (expanded)
                {
                    Animation scaleAnim = AnimationUtils.loadAnimation(horizontalScrollView.getContext(), R.anim.scale_expand);
                    if (!isClick)
                        scaleAnim.setDuration(0);
                    horizontalScrollView.setVisibility(View.VISIBLE);
                    horizontalScrollView.startAnimation(scaleAnim);
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            finishedExpanding();
                        }
                    }, scaleAnim.getDuration());
                }
                else
                {
                    Animation scaleAnim = AnimationUtils.loadAnimation(horizontalScrollView.getContext(), R.anim.scale_collapse);
                    if (!isClick)
                        scaleAnim.setDuration(0);
                    horizontalScrollView.startAnimation(scaleAnim);

                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            horizontalScrollView.setVisibility(View.GONE);
                            finishedExpanding();
                        }
                    }, scaleAnim.getDuration());
                }
            }
        }
	}

	/**
	 * Ends every animation path: it clears the flags, so the next update that is not a click runs
	 * with zero duration, and it settles Enabling into Enabled or Disabling into Disabled.
	 */
	private void finishedExpanding()
	{
		isExpanding = false;
		isClick = false;

        if (editModeState == EditModeState.Enabling)
        {
            editModeState = EditModeState.Enabled;
            showDragIcon(true);
        }
        else if (editModeState == EditModeState.Disabling)
        {
            editModeState = EditModeState.Disabled;
            showDragIcon(false);
        }
	}

	@Override
	public void onClick(View v)
	{
		// Clicks are ignored during an animation or in any edit state; a click toggles the
		// section, tells the delegate, then animates at full duration.
		if (!isExpanding && editModeState == EditModeState.Disabled)
		{
			isClick = true;

			section.setExpanded(!section.expanded());
			recyclerViewDelegate.sectionExpand(section.title(), section.expanded());

			updateSectionState();
		}
	}

	/**
	 * When several tiles exist, scrolls so the selected tile starts half a tile width in from the
	 * left; for example, left 300 and width 200 scrolls to 200. A single tile scrolls to its own
	 * left edge. The card is always repainted.
	 */
	private void selectArticleView(ArticleView articleView, boolean selected)
	{
		if (articleView.isSelected() != selected)
			articleView.setSelected(selected);

		if (selected)
		{
			float percentageWidth = 0;
			if (linearLayout.getChildCount() > 1)
				percentageWidth = 0.5f;

			horizontalScrollView.scrollTo(articleView.getLeft() - (int)(articleView.getWidth() * percentageWidth), 0);
			selectedArticleToken = (PPUniquePageToken)articleView.getTag();
		}
		articleView.updateCard();
	}

	/**
	 * Edit mode shows only the drag handle; otherwise only the expand icon is shown.
	 */
	private void showDragIcon(boolean editMode)
    {
        expandImage.setVisibility(editMode ? View.GONE : View.VISIBLE);
		dragImage.setVisibility(editMode ? View.VISIBLE : View.GONE);
	}
}
