package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.RunnableWith;

import java.util.ArrayList;

public class PagedDocThumbnailControl extends ScrollView implements PagedDocControlNavigator,
                                                                    ScrollViewDelegate,
                                                                    Control,
                                                                    Observable {
	protected int numberOfPages;
	protected int pageNumber;
	protected float fractionalPageNumber;
	protected int pageOrientation;
	protected float pageSeparation;
	protected Size portraitSize;
	protected Size landscapeSize;
	protected Size pageSize;
	protected DocumentImageStore imageStore;
	protected DocumentImageStore dataSource;
	protected Bitmap portraitPlaceholderImage;
	protected Bitmap landscapePlaceholderImage;
	protected Bitmap placeholderImage;
	protected boolean limitMemoryUse;
	protected ArrayList<String> imagePreloadQueue;
	protected PagedDocThumbnailControl scrollView;
	protected PagedDocThumbnailContentView contentView;
	protected boolean preloadingImages = false;
	private Size lastLayoutSize;
	private MotionEvent lastEvent;
	private DocumentImageStore loadingStore;


    public PagedDocThumbnailControl(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	initControl();
    }

    public PagedDocThumbnailControl(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	initControl();
    }

    public PagedDocThumbnailControl(Context context) {
    	super(context);
    	initControl();
    }


    // Sets the number of pages in the document.
    // When the number of pages changes the page number and fractional page
    // number are reset to zero and the content is repositioned.
    public void setNumberOfPages(int newNumberOfPages)
    {
    	if (newNumberOfPages != numberOfPages) {
    		numberOfPages = newNumberOfPages;
    		// These update silently to 0, bypassing the preload that the public setters would
    		// trigger.
    		setPageNumberObservably( 0 );
    		setFractionalPageNumberObservably( 0.f );
            repositionContent();
        }
    }
    
  
	public int numberOfPages()
	{
		return numberOfPages;
	}
	

    // Sets the active page number and moves the thumbnail strip to it.
    public void setPageNumber(int newPageNumber) {
    	willChangeValueForKey("pageNumber");
    	
    	if (getVisibility() == View.VISIBLE) {
    		// remove images beyond the preload range
    		preloadImagesAroundPageNumber( newPageNumber );
    	}  
        // The field is assigned before setFractionalPageNumber is called, which re-centres the
        // strip on the new page.
        pageNumber = newPageNumber;
  	    setFractionalPageNumber( (float)pageNumber );	// Update offset

		didChangeValueForKey("pageNumber");
	}


    public int pageNumber() {
		return pageNumber;
	}

	
    /**
     * Update the content view's frame if they go out of sync
     */
	private void redrawContentIfNeeded() {
		float cx1 = contentView.getLeft();
		float cx2 = cx1 + contentView.getWidth();
		
		// The content view must cover at least 1.5 pages beyond the visible area on each side.
		// When it does not, the full redraw below widens it to a 3-page margin.
		float slop = 1.5f * (pageSize.width + pageSeparation);
		
		float sx1 = Math.max(0, scrollView.contentOffset().x - slop);
		// The check is capped at the content width so that the last page does not trigger a redraw
		// every time.
		float sx2 = Math.min(sx1 + getWidth() + 2 * slop, scrollView.contentSize().width);

		if (cx1 > sx1 || cx2 < sx2) {
			redrawContent();
		}
	}


    // Sets the active position in the thumbnail strip and repositions the
    // content when it changes.
	public void setFractionalPageNumber(float newPageNumber ) {
		willChangeValueForKey("fractionalPageNumber");
	    if ( newPageNumber != fractionalPageNumber ) {
	    	fractionalPageNumber = newPageNumber;

	    	if (getVisibility() == View.VISIBLE) {
	    		// remove images beyond the preload range
	    		preloadImagesAroundPageNumber( centrePage() );
	    	}  
            repositionContent();
        }
  	    didChangeValueForKey("fractionalPageNumber");
	}


	public float fractionalPageNumber() {
		return fractionalPageNumber;
	}

	
    // Sets the page orientation.
    // When the page orientation changes the page size is changed, the
    // placeholder image is changed and the content view is invalidated and
    // redrawn.
    public void setPageOrientation(int newPageOrientation) {
   		pageOrientation = newPageOrientation;
   		// Orientation 2 selects the portrait size and placeholder, and any other value selects
   		// landscape.
   		pageSize = (pageOrientation == 2 ? portraitSize : landscapeSize);
        placeholderImage = pageOrientation == 2 ? portraitPlaceholderImage : landscapePlaceholderImage;
  	    if (limitMemoryUse && imageStore != null) {
  	    	// destroy the existing thumbs and repaint
  	    	imageStore.removeAllImages();
  	    }
  	    
    	if (getVisibility() == View.VISIBLE) {
    		preloadImagesAroundPageNumber( centrePage() );
    	}
  	    repositionContent();

  	    contentView.invalidate();
    	// This work is repeated after the current layout pass so that it uses the sizes that are
    	// valid once the new orientation has been laid out.
    	post(new Runnable() {
			public void run() {
				repositionContent();
  	    		redrawContent();
			}
    	});
    }

    
	// Returns the page orientation.
	public int pageOrientation() {
		return pageOrientation;
	}
	
	
    // The data source for the thumbnail strip.
    // When the data source is changed a new image store and preload queue
    // are created and the content is redrawn.
	public void setDataSource(DocumentImageStore newDataSource) {
		if (newDataSource != dataSource) {
			dataSource = newDataSource;
            // Each new data source gets an empty store and queue, so thumbnails from the previous
            // source are never shown.
            setImageStore((DocumentImageStore)new InMemoryImageStore().init());
            imagePreloadQueue = new ArrayList<String>();
            redrawContent();
        }
    }


	public DocumentImageStore dataSource() {
		return dataSource;
	}

	
	public void setPortraitSize(Size newPortraitSize) {
		portraitSize = newPortraitSize;
	}


	public Size portraitSize() {
		return portraitSize;
	}


	public void setLandscapeSize(Size newLandscapeSize) {
		landscapeSize = newLandscapeSize;
	}


	public Size landscapeSize() {
		return landscapeSize;
	}


	public void setPageSeparation(float newPageSeparation) {
		if (newPageSeparation != pageSeparation) {
			pageSeparation = newPageSeparation;
			repositionContent();
		}		
	}


	public float pageSeparation() {
		return pageSeparation;
	}


	public void setImageStore(DocumentImageStore newImageStore) {
		imageStore = newImageStore;
	}


	public DocumentImageStore imageStore() {
		return imageStore;
	}


	public void setPortraitPlaceholderImage(Bitmap newPortraitPlaceholderImage) {
		if (newPortraitPlaceholderImage != portraitPlaceholderImage) {
			portraitPlaceholderImage = newPortraitPlaceholderImage;
			
			// Update placeholderImage immediately if currently in portrait mode
			if (pageOrientation == 2) {
	  	        setPlaceholderImage( portraitPlaceholderImage );
			}
		}			
	}


	public Bitmap portraitPlaceholderImage() {
		return portraitPlaceholderImage;
	}


	public void setLandscapePlaceholderImage(Bitmap newLandscapePlaceholderImage) {
		if (newLandscapePlaceholderImage != landscapePlaceholderImage) {
			landscapePlaceholderImage = newLandscapePlaceholderImage;
			
			// Update placeholderImage immediately if currently in landscape mode
			if (pageOrientation == 1) {
	  	        setPlaceholderImage( landscapePlaceholderImage );
			}
		}
	}


	public Bitmap landscapePlaceholderImage() {
		return landscapePlaceholderImage;
	}


	public void setLimitMemoryUse( boolean newLimitMemoryUse ) {
		limitMemoryUse = newLimitMemoryUse;
	}

	
	public boolean limitMemoryUse() {
		return limitMemoryUse;
	}

	
	void setPageSize(Size newPageSize) {
		pageSize = newPageSize;
	}
	
	
	Size pageSize() {
		return pageSize;
	}
	
	
	void setPlaceholderImage(Bitmap newPlaceholderImage) {
		placeholderImage = newPlaceholderImage;
	}
	
	
	Bitmap placeholderImage() {
		return placeholderImage;
	}


    /**
     * Initialises the control by configuring itself as the scroller and
     * creating the content view.
     */
	private void initControl() {
		limitMemoryUse = true;
  	    lastLayoutSize = new Size(0,0);
  	    pageSize = new Size( 0, 0 );
  	    
        setScrollView(this);
        super.setDelegate(this);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setDecelerationRate(ScrollView.DecelerationRateFast);
  	    
        // Create a content view and set the thumbnail strip as its control
        setContentView(new PagedDocThumbnailContentView( getContext()) );
        contentView.setControl(this);
        contentView.setBackgroundColor(0);
        
        scrollView.addView(contentView);
	    
        scrollView.contentView().setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				selectPage( lastEvent );
				
			}} );
        scrollView.contentView().setOnTouchListener( new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// A copy of the down event is kept because the click listener gets no
					// coordinates. selectPage reads its position.
					lastEvent = MotionEvent.obtain( event );
				}
				return false;
			}
        });		 
	}
	

    private void setScrollView( PagedDocThumbnailControl newScrollView ) {
    	scrollView = newScrollView;
    }
    
    
    private PagedDocThumbnailControl scrollView() {
    	return scrollView;
    }
    
    
    private void setContentView(PagedDocThumbnailContentView newContentView) {
    	contentView = newContentView;
    }
    
    
    /**
     * A new image has been saved for a page number
     * If the page is already in the scroll view then it needs to be refreshed
     */
    public void newImageForPageNumber(int page, int offset, int orientation) {
    	if (offset == 0) {
    		// Image keys are the orientation number as text, the same key used for the store and
    		// the queue ids.
    		String key = String.format("%d", orientation);
    		imageStore.removeImageForPageNumber(page, key);
			if (orientation == pageOrientation) {
				int centrePage = centrePage();
	    	    // Only a page within 4 pages of the centre is reloaded straight away, which
	    	    // matches the range that releaseMemory keeps.
	    	    if (Math.abs(centrePage - page) <= 4) {
	    	    	preloadImageForPageNumber(page);
	    	    	redrawContent();
	    	    }
			}
    	}
    }


    /**
     * Cleans up memory being used by the cache, keeping the images for the
     * pages around the centre page.
     */
    public void releaseMemory() {
    	// The nine-slot saveImages array holds the pages from centrePage - 4 to centrePage + 4,
    	// clamped to the document. For example, centrePage 2 in a 20-page document keeps pages 0
    	// to 6 in slots 0 to 6.
    	int centrePage = centrePage();
    	int start = Math.max(centrePage - 4, 0);
    	int end = Math.min(centrePage + 4, numberOfPages - 1);
    	Bitmap[] saveImages = new Bitmap[9];
    	String key = String.format("%d", pageOrientation);

    	int i;
    	// If numberOfPages is 0, end becomes -1 and neither loop runs.
    	for (i = start; i <= end; i++) {
    		saveImages[i - start] = imageStore.imageForPageNumber(i, key);
    	}
  	
    	// The kept thumbnails are read before the store is emptied and saved back afterwards, so
    	// the pages nearest the centre survive while everything else is released.
    	imageStore.releaseMemory();
    	
        for (i = start; i <= end; i++) {
    		if (saveImages[i - start] != null) {
    			imageStore.saveImage(saveImages[i - start], i, key);
    		}
    	}
 	}

    
    // Returns the image from the image store for the specified page number in
    // the specified page orientation.
    // If no image is found in the image store the current placeholder image
    // is returned.
	Bitmap imageForPageNumber( int pageNumber, int orientation ) {
		String imageKey = String.format("%d", orientation);
	    Bitmap image = imageStore.imageForPageNumber(pageNumber, imageKey);
	    if (image == null) {
		    // return placeholder image
		    image = placeholderImage;
	    }
	    return image;
	}


	// Resizes the content view to cover the visible area plus a margin and redraws it
	private void redrawContent() {
		if (getVisibility() == View.VISIBLE) {
			Size pageSize = new Size(getWidth(), getHeight());

	        float slop = 3.f * (pageSize().width + pageSeparation);	// load slightly more than is required for scrolling

	        // The local pageSize holds the view's own size, while pageSize() is the page size, so
	        // the slop is measured in pages and the frame is measured in view width.
	        Rect crect = new Rect(scrollView.contentOffset().x - slop, 0.f, pageSize.width + 2 * slop, pageSize.height);
	        float maxWidth = scrollView.contentSize().width;
	        if (crect.origin.x < 0) {
	        	crect.origin.x = 0;
	        }
	        // The frame is clipped so that it never extends past the end of the content.
	        if (crect.origin.x + crect.size.width > maxWidth) {
	        	crect.size.width = maxWidth - crect.origin.x;
	        }
	        
	        ViewUtils.setViewFrame(contentView, crect);
	     	contentView.invalidate();
		}
    }


    // Updates the content size and offset of the scroll view from the number
    // of pages, the page size and the fractional page number, and resizes the
    // view's height to fit the pages.
	private void repositionContent() {
		float contentWidth;
		float offset;

		if (numberOfPages == 0) {
			contentWidth = 0.f;
			offset = 0.f;
		}
		else {
			// Pages are laid side by side with a separation only between neighbours. For example,
			// 3 pages of width 100 with separation 10 give 320.
			contentWidth = pageSize.width * numberOfPages + pageSeparation * (numberOfPages - 1);
			// The offset is proportional to the fractional page. With the example above, page 1.5
			// gives 1.5 / 3 * 320 = 160.
			offset = fractionalPageNumber / (float)numberOfPages * contentWidth;
		}
		float padding = horizontalPadding();

		// The horizontal padding on each side lets the first and last pages sit centred in the
		// view.
		Size contentSize = new Size( contentWidth + 2 * padding, pageSize.height + 2 * pageSeparation );
		Point contentOffset = new Point( offset, 0f );

		// Update the view size to the minimum necessary, though anything larger will do
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)getLayoutParams();
		// The height is set only when it differs, and only when it is positive, so that repeated
		// calls do not trigger extra layout passes.
		if (contentSize.height > 0f && lp.height != contentSize.height) {
			lp.height = (int)contentSize.height;
			setLayoutParams( lp );
			requestLayout();
		}
		
		scrollView.setContentSize( contentSize );
		scrollView.setContentOffset( contentOffset, false );
	}

	
	float horizontalPadding() {
		// This is the padding that centres one page in the view's width. It becomes negative when
		// a page is wider than the view.
		return getWidth() / 2 - pageSize().width / 2;
    }

	
    private void selectPage(MotionEvent gesture) {
    	Point point = new Point( gesture.getX(), gesture.getY() );
        float padding = horizontalPadding();
    	
        // Half a separation is added so that a tap on the gap counts toward the nearer page. For
        // example, with padding 100, width 80 and separation 20, x = 195 gives floor(105 / 100),
        // which is page 1.
        int pageNumber = (int) Math.floor((point.x - padding + pageSeparation / 2) / (pageSize.width + pageSeparation));

        // Taps on the padding before the first page or after the last page give an out-of-range
        // page and are ignored.
        if (pageNumber >= 0 && pageNumber < numberOfPages) {
	    	setPageNumberObservably(pageNumber);

    	    sendActionsForControlEvents(2);
        }
    }


    /**
     * Loads the image at the head of the preload queue; also invoked by name
     * through performSelectorAfterDelay
     */
    protected void preloadNextImage() {
    	// Only one load runs at a time. The flag is cleared on the main queue once a thumbnail is
    	// finished or the image turns out to be missing, and only then is the next item scheduled.
    	if (!preloadingImages && !imagePreloadQueue.isEmpty()) {
    		preloadingImages = true;
    		loadingStore = imageStore;
    		
    		// The head of the queue is peeked, not removed. The entry is taken out only after its
    		// load has finished.
    		String queueId = imagePreloadQueue.get(0);
    		final int page = pageNumberFromQueueId(queueId);
    		String imageKey = variantFromQueueId(queueId);
    		final int orientation = Integer.parseInt(imageKey);
    		
			// If the data source accepts the threaded request, its callback builds the thumbnail.
			// A false return means the image has to be read synchronously here instead.
			if (!dataSource.threadedImageForPageNumber(page, imageKey, 0, new RunnableWith<Bitmap>() {public void run(Bitmap image) {
				buildThumbnailFromImage( image, page, orientation );			
			}})) {
				// Threaded read wasn't supported, so read the image directly and build the thumbnail on a background queue
				final Bitmap finalImage = dataSource.imageForPageNumber(page, imageKey, 2);
				if (finalImage != null) {
					Handler cqueue = Dispatch.globalQueue(0);
					cqueue.post( new Runnable() {
						public void run() {
							buildThumbnailFromImage( finalImage, page, orientation );			
						}
					} );
				}
				else {
					// A page with no source image is dropped from the queue so that it does not
					// block the pages behind it.
					imagePreloadQueue.remove(queueId);
					preloadingImages = false;
					if (!imagePreloadQueue.isEmpty())
						Dispatch.performSelectorAfterDelay(this, "preloadNextImage", null, 0);
				}
			};
		}
    }


    /**
     * Clears the preload queue and adds images to the queue for the pages up
     * to 10 pages either side of the specified page number.
     * 
     * If limitMemoryUse is set, images for pages further away are removed
     * from the image store.
     */
	private void preloadImagesAroundPageNumber(int thisPageNumber) {
		// The queue is rebuilt from scratch on each call, so requests for pages that have scrolled
		// out of range are abandoned.
		imagePreloadQueue.clear();

		int orientation = pageOrientation;
		String imageKey = String.format("%d", orientation);

        // The loop counts down from numberOfPages - 1, so the farthest distances are queued first.
        // Because preloadImageForPageNumber puts each request at the front of the queue, the
        // nearest pages end up loaded first.
        for (int i = numberOfPages() - 1; i >= 0; i--) {
            // Requests are added working inwards towards the selected page; because each request is
            // put at the front of the queue the nearest pages end up loaded first. The outermost
            // page may still occasionally be loaded 1st, as loading starts as soon as it is queued.

			if (i <= 10) {
		    	preloadImageForPageNumber(thisPageNumber + i);

				if (i != 0) {
					preloadImageForPageNumber(thisPageNumber - i);
				}
			}
			else if (limitMemoryUse) {
				// Any distance larger than 10 drops that page's thumbnail for the current
				// orientation. Out-of-range page numbers are passed through to the store
				// unchanged.
				imageStore.removeImageForPageNumber(thisPageNumber + i, imageKey);
				imageStore.removeImageForPageNumber(thisPageNumber - i, imageKey);
			}
		}
	}
	
	
	private void preloadImageForPageNumber(int pageNumber) {
		if (pageNumber >= 0 && pageNumber < numberOfPages()) {
			int orientation = pageOrientation;
	    	String imageKey = String.format("%d", orientation);
	    	if (!imageStore.hasImageForPageNumber(pageNumber, imageKey)) {
	    	    // queue the request at the front so the most recently requested page is loaded first
	    		String queueId = queueIdForPageNumber(pageNumber, imageKey);
	    	    // Removing any existing copy before inserting at index 0 keeps each id in the
	    	    // queue only once and moves it to the front.
	    	    imagePreloadQueue.remove(queueId);
	    	    imagePreloadQueue.add(0, queueId);
	
	    	    preloadNextImage();
	    	}	
		}
    }

	
	private void buildThumbnailFromImage(final Bitmap image, final int pageNumber, final int orientation) {
		Bitmap thumbimage = null;
		String imageKey = String.format("%d", orientation);
		
		// The scaling is skipped when another request already stored this page, so duplicate queue
		// entries cost no extra work.
		if (image != null && !imageStore.hasImageForPageNumber(pageNumber, imageKey)) {
			Size size = orientation == 2 ? portraitSize : landscapeSize;
			thumbimage = BitmapUtils.createScaledBitmap( image, size );
		}
		
		Handler mainqueue = Dispatch.mainQueue();
		final Bitmap finalThumbimage = thumbimage;
		final String key = imageKey;
		mainqueue.post( new Runnable() {
			public void run() {			
		    	// A load started for a previous data source is discarded.
		    	if (loadingStore == imageStore) {
		    		// This check is repeated on the main queue because a thumbnail for the same
		    		// page and key may have been saved while this one was being scaled.
		    		if (finalThumbimage != null && !imageStore.hasImageForPageNumber(pageNumber, key)) {
		    			imageStore.saveImage(finalThumbimage, pageNumber, key);
		    			redrawContent();
		    		}
		    		
					// The entry is removed by recomputing its id rather than removing the head,
					// because the queue may have been reordered or cleared while the load was in
					// progress.
					imagePreloadQueue.remove(queueIdForPageNumber(pageNumber, key));
		    	}
				
				// continue if anything is left in the queue
				preloadingImages = false;
				if (!imagePreloadQueue.isEmpty())
					Dispatch.performSelectorAfterDelay(PagedDocThumbnailControl.this, "preloadNextImage", null, 0);
			}
		});
   	
   	}

	
    // Rounds the fractional page number to the nearest page (halves round up)
    private int centrePage() {
   		return Math.round(fractionalPageNumber);
    }

    
    private void setPageNumberObservably(int newPageNumber) {
    	willChangeValueForKey("pageNumber");
		pageNumber = newPageNumber;
		didChangeValueForKey("pageNumber");
    }
    
    
    private void setFractionalPageNumberObservably(float newPageNumber) {
    	willChangeValueForKey("fractionalPageNumber");
		fractionalPageNumber = newPageNumber;
		didChangeValueForKey("fractionalPageNumber");
    }
    


    // Repositions and redraws the content when the size of the view changes.
    @Override public void layoutSubviews() {
		super.layoutSubviews();

		// The layout is redone only when the view size has changed, because layoutSubviews can run
		// often.
		if (!lastLayoutSize.equals(new Size(getWidth(), getHeight()))) {
	    	lastLayoutSize = new Size(getWidth(), getHeight());
	        repositionContent();
	    	redrawContent();
	    }
	}

    public void setHidden(boolean hidden) {
    	if (!hidden) {
    		// The preload is queued before the view is shown, so that loading has already started
    		// when the redraw makes the view visible.
    		preloadImagesAroundPageNumber( centrePage() );
    	}
    	
    	super.setVisibility( hidden ? View.GONE : View.VISIBLE );
    	if (!hidden) {
    		redrawContent();
    	}    	
    }

    
    private void syncFractionalPageNumber() {
        float pageSpacing = pageSeparation;
    	float contentWidth = pageSize.width * numberOfPages + pageSpacing * (numberOfPages - 1);
    	float contentOffset = scrollView.contentOffset().x;
        if (contentWidth != 0.) {
        	// This is the inverse of the offset calculation in repositionContent. A zero content
        	// width is skipped to avoid dividing by zero.
        	setFractionalPageNumberObservably(contentOffset / contentWidth * numberOfPages);
        }
    }


    /**
     * Part of the ScrollViewDelegate protocol
     * @see ScrollViewDelegate#scrollViewWillBeginDecelerating(ScrollView)
     */
	public void scrollViewWillBeginDecelerating(ScrollView scrollView) {
	}

	
    /**
     * Part of the ScrollViewDelegate protocol
     * @see ScrollViewDelegate#scrollViewWillBeginDragging(ScrollView)
     */
	public void scrollViewWillBeginDragging(ScrollView scrollView) {
		redrawContentIfNeeded();
	}


    /**
     * Part of the ScrollViewDelegate protocol
     * @see ScrollViewDelegate#scrollViewDidEndDecelerating(ScrollView)
     */
	public void scrollViewDidEndDecelerating(ScrollView scrollView) {
    	syncFractionalPageNumber();
        preloadImagesAroundPageNumber(centrePage());
		redrawContentIfNeeded();
	}


    /**
     * Part of the ScrollViewDelegate protocol
     * @see ScrollViewDelegate#scrollViewDidScroll(ScrollView)
     */
	public void scrollViewDidScroll(ScrollView scrollView) {
    	syncFractionalPageNumber();
    	// While scrolling, only the centre page is queued. The full range is queued when the drag
    	// or deceleration ends.
    	preloadImageForPageNumber(centrePage()); 	// Need to preload faster than we can keep up with offset changes
		redrawContentIfNeeded();
	}


	/**
     * Part of the ScrollViewDelegate protocol
     * @see ScrollViewDelegate#scrollViewDidEndDragging(ScrollView, boolean)
     */
	public void scrollViewDidEndDragging(ScrollView scrollView, boolean willDecelerate) {
    	syncFractionalPageNumber();
        preloadImagesAroundPageNumber(centrePage());
		redrawContentIfNeeded();
	}

	
	private String queueIdForPageNumber(int pageNumber, String key) {
    	return String.format("%d-%s", pageNumber, key);
	}
	
	
	private int pageNumberFromQueueId(String queueId) {
        int sep = queueId.indexOf('-');
		// The page number is the text before the first '-', so the page id must not be negative.
		return Integer.parseInt(queueId.substring(0, sep));
	}
	
	
	private String variantFromQueueId(String queueId) {
        int sep = queueId.indexOf('-');
        return queueId.substring(sep + 1);
	}

	
	//-------- Control Protocol -------------------------------------------------------------------------
	
	private EventManager em = new EventManager(this);
	
	public void addActionForControlEvents(Object target, String selectorName, int controlEvents) {
		em.addActionForControlEvents(target, selectorName, controlEvents);
	}

	
	public void removeActionForControlEvents(Object target, String selectorName, int controlEvents) {
		em.removeActionForControlEvents(target, selectorName, controlEvents);
	}


    /**
    * Part of the Control protocol, uses this as sender
    * @see Control#sendActionsForControlEvents(int)
     */
	public void sendActionsForControlEvents(int controlEvents) {
		em.sendActionsForControlEvents(controlEvents, this);
	}

	public void sendActionsForControlEvent(int controlEvents, Object sender) {
		em.sendActionsForControlEvents(controlEvents, sender);
	}


	
	//-------- Observable Protocol ----------------------------------------------------------------------

	private ObservationManager om = new ObservationManager( this );

	public void addObserver(Object observer, String key, int options, Object context) {
		om.addObserver(observer, key, options, context);
	}

	public void removeObserver(Object observer, String key) {
		om.removeObserver(observer, key);
	}

	public void willChangeValueForKey(String key) {
		om.willChangeValueForKey(key);
	}

	public void didChangeValueForKey(String key) {
		om.didChangeValueForKey(key);
	}

}
