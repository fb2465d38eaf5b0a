/*
 * Scrolls a row or column of equally sized children inside a fixed viewport, either animated or in
 * one jump. Every child is placed into one inner content container, and the scroll state is
 * mScrollPosition, the container's offset along the scroll axis, kept between (viewport minus
 * content) and 0. scrollToChild and scroll set a distance, step size and direction, and step()
 * consumes them to move mScrollPosition. paint, through updatePosition, copies that offset onto
 * the container, works out which child sits at the viewport centre and reports the offset and
 * child ID to the CWebDisplace document. init needs the style to be set, and it corrects the
 * layout of any children added before it ran.
 */
package com.brivarel.engine.render.control;

import android.graphics.Canvas;

import com.brivarel.engine.parser.attribute.dom.SliderDOM;
import com.brivarel.engine.parser.node.CWebDisplace;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.render.core.Animation;
import com.brivarel.engine.render.core.BoxLayout;
import com.brivarel.engine.render.core.Component;

public class CWebDisplaceDisplay extends Animation {
	private static final int ANIMATION_PERIOD = 20;

	private boolean mLayoutDirection; // true:horizontal; false:vertical

	/* 滚动条 */
	private boolean mIsScrolling;

	private int mScrollStepSize;

	private int mScrollDistance;

	/**
	 * true makes step() add to mScrollPosition, moving the content right or down; false subtracts.
	 */
	private boolean mScrollDirection;

	/**
	 * Offset of the content container along the scroll axis; 0 shows the first child, and step()
	 * keeps it between viewport size minus content size and 0.
	 */
	private int mScrollPosition;
	
	private Component mContentContainer;
	
	/**
	 * Index of the child under the viewport centre, set by findCenterChild and compared with
	 * lastCircle, which starts at -1 so the first report carries a child ID.
	 */
	private int curCircle;
	
	private int lastCircle = -1;
	
	private boolean animated;
    
	/* 滚动一格是步长 */
	private int FLICK_STEP_SIZE = 70;

	public CWebDisplaceDisplay() {
		super();
		mScrollDirection = true;
		mScrollDistance = 0;
		mScrollPosition = 0;
	}

	/**
	 * Restores the offset saved in the document, then takes the direction from the style: layout
	 * code 8203 gives a column, and any other code or no style gives a row.
	 */
	public boolean init() {
		
	    //初始化滚动位置
        mScrollPosition = ((CWebDisplace) getDocument()).getScrollposition();
		if (mStyle != null) {
			setPrefSize(mStyle.width, mStyle.height);
		}
		animated = ((SliderDOM) mDocument.getDOM()).animated;
		if (mStyle == null) {
			mLayoutDirection = true;
		} else if (mStyle.layout == 8203) {
		    mLayoutDirection = false;
		} else {
			mLayoutDirection = true;
		}
		// add() may already have built the container with the default column layout before the
		// direction was known, so its layout and cross-axis size are reset here.
		if(mContentContainer != null){
			mContentContainer.setLayoutManager(new BoxLayout(mLayoutDirection ? 0 : 1));
			if(mLayoutDirection){
				mContentContainer.setPrefHeight(getPrefHeight());
			}
			else{
				mContentContainer.setPrefWidth(getPrefWidth());
			}
		}
		// Each animation frame moves 3/20 of the viewport along the scroll axis; for example, a
		// 320-pixel-wide row gives 48 pixels per frame.
		if(mLayoutDirection){
			FLICK_STEP_SIZE  = getPrefWidth()*3/20;
		}
		else{
			FLICK_STEP_SIZE  = getPrefHeight()*3/20;
		}
		return true;
	}
	
	/**
	 * Builds the single content container on first use and puts every child into it, so scrolling
	 * moves one component instead of each child.
	 */
	public void add(Component cmp) {
		if (mContentContainer == null) {
			mContentContainer = new Component();
			int direction = mLayoutDirection ? 0 : 1;
			mContentContainer.setLayoutManager(new BoxLayout(direction));
			super.add(mContentContainer);
		}
		mContentContainer.add(cmp);
	}

	public void setRealVisible(boolean visible) {
		super.setRealVisible(visible);
		// Scrolls to the document's selected child only on the first show and then clears the
		// flag, so later shows keep the current position; onShow is sent on every show.
		if (visible) {//当前页面显示后
			//初始化选择在该display 的child
		    if(((CWebDisplace)mDocument).isFirstShow()){  
		        scrollToChild(((CWebDisplace)mDocument).getSelected());
		        ((CWebDisplace)mDocument).setFirstShow(false);
		    }
		    mDocument.onShow();
		}
	}
	
    public Object getCurChild()
    {
        if(mContentContainer != null){
            // Returns null when there is no container or curCircle is outside the range of
            // children.
            if(curCircle >= 0 && curCircle <= mContentContainer.countComponents()-1){
                return mContentContainer.getComponent(curCircle);
            }
        }
        return null;
    }
	
    private void scrollToChild(String selected) {
        // A null or empty selector does nothing; otherwise the display of the first matching
        // element is scrolled to.
        if (selected != null && !"".equals(selected)) {
            CWebElement defChild = mDocument.findFirstElement(selected);
            if (defChild != null) {
                scrollToChild((Component) defChild.getDisplay());
            }
        }
    }
	
	public void scrollToChild(Component child) {
		if (child != null && child.getParent() == mContentContainer) {
			/*
			 * 不相邻时先直接跳到目标附近，再滚动一个子元素的距离
			 */
			int childIndex = mContentContainer.getComponentIndex(child);
			int contentPos = mScrollPosition;
			int scrollSize;
			int childSize;
			if(mLayoutDirection){
				scrollSize = getContentWidth();
				childSize = child.getLayoutWidth();
			}
			else{
				scrollSize = getContentHeight();
				childSize = child.getLayoutHeight();
			}
			// Assumes every child has the same size: child 4 of 100-pixel children at offset 0
			// starts at 400.
			int childPos = contentPos + childIndex * childSize;
			int offLT = childPos;
			int aOffLT = offLT > 0 ? offLT : -offLT;
			int offRB = scrollSize -(childPos+childSize); 
			int aOffRB = offRB > 0 ? offRB : -offRB;
			int prefDistance;
			boolean forward;
			// Picks the nearer of two alignments: the child's start to the viewport start, or its
			// end to the viewport end. With a 300-pixel viewport, that child has offLT 400 and
			// offRB -200, so it moves 200 backwards and ends flush with the right edge.
			if(aOffRB <= aOffLT){
				prefDistance = aOffRB;
				forward = offRB > 0 ? true : false;
			}
			else{
				prefDistance = aOffLT;
				forward = offLT < 0? true:false;
			}
			// A child already flush with one edge (distance 0) is left in place.
			if(prefDistance > 0){
				// When the target is not next to the current centre child, all but one child
				// length (100 in the example) is covered at once by step(), with the step equal to
				// the distance; the last childSize is then scrolled normally.
				if (Math.abs(childIndex-curCircle) != 1) {
					int jumpDistance = prefDistance - childSize;
					mScrollDistance = jumpDistance ;
					mScrollStepSize = jumpDistance;
					mScrollDirection = forward;
					if (step()) {
						 updatePosition();
					}
				}
				scroll(childSize, FLICK_STEP_SIZE, forward);
				
			}
		}
	}

	/**
	 * Animated scrolls are split into frames of FLICK_STEP_SIZE and handed to the animation base;
	 * otherwise step() moves the whole distance at once, and a repaint is requested only if the
	 * offset changed.
	 */
	private void scroll(int prefDistance, int stepSize, boolean direction) {
		mScrollDirection = direction;
		mScrollStepSize = stepSize;
		mScrollDistance = prefDistance;
		if(animated){
			int scrollFrames = calculateFrames(prefDistance, FLICK_STEP_SIZE);
			if (scrollFrames > 0) {
				mIsScrolling = true;
				submit(ANIMATION_PERIOD, scrollFrames);
			}
		}
		else{
			if(step()){
				repaint();
			}
		}
	}

	private int calculateScrollDistance(int prefDistance) {
		int contentLeftPosition = mScrollPosition;
		int maxDistance;
		if (mScrollDirection) {
			maxDistance = - contentLeftPosition;
		} else {
			maxDistance = mContentContainer.getLayoutWidth() + contentLeftPosition;
			maxDistance -=  getContentWidth();
		}

		maxDistance = maxDistance <= 0 ? 0 : maxDistance;
		prefDistance = maxDistance > prefDistance ? prefDistance : maxDistance;
		return prefDistance;
	}

	/**
	 * Rounds up: 100 in steps of 48 gives 3 frames. A step of 0 or less gives 0 frames, so nothing
	 * is submitted.
	 */
	private int calculateFrames(int distance, int step) {
		int frames;
		if (step > 0) {
			frames = distance / step;
			if (distance - frames * step > 0) {
				++frames;
			}
		} else {
			frames = 0;
		}
		return frames;
	}

	public boolean isRunning() {
		return mIsScrolling;
	}

	/**
	 * Returns true only when mScrollPosition changed; content no larger than the viewport never
	 * scrolls.
	 */
	public boolean step() {
		boolean result;
		int minLeftPosition ;
		if (mLayoutDirection) {
			minLeftPosition = getContentWidth()-mContentContainer.getLayoutWidth();
		} else {
			minLeftPosition = getContentHeight()-mContentContainer.getLayoutHeight();
		}
		if(minLeftPosition >= 0){
			result = false;
		}
		else{
		    int contentLeftPosition = mScrollPosition;
		    // Animated scrolls move one step per call, with a shorter last step; unanimated
		    // scrolls take the whole remaining distance.
		    int step = animated && mScrollDistance >= mScrollStepSize?mScrollStepSize:mScrollDistance;

		    if (step == 0) {
		        return false;
		    }
		    int newTopPosition = contentLeftPosition;		    
			if (mScrollDirection) {
				newTopPosition += step;
			} else {
				newTopPosition -= step;
			}
			
			// Clamps to the range from viewport minus content up to 0: a 300 viewport over 500 of
			// content allows -200 to 0.
			if(newTopPosition >= 0){
				newTopPosition = 0;
			}
			else {
				if(newTopPosition < minLeftPosition) {
					newTopPosition = minLeftPosition;
				}
			}
			if( newTopPosition != contentLeftPosition){
				mScrollPosition = newTopPosition;
				result  = true;
			}
			else{
				result = false;
			}
			// The distance is used up even when clamping stopped the movement, so a scroll pushing
			// against an edge still ends.
			mScrollDistance -= step;
			if (mScrollDistance == 0) {
				mIsScrolling = false;
			}
		}
		return result;
	}
	
	/**
	 * The child ID is sent only when the centre child changed since the last report; otherwise
	 * null goes along with the offset.
	 */
	private void updatePosAndIndex(){
	    if(curCircle != lastCircle){
	        lastCircle = curCircle;
	        Component curchild = (Component) getCurChild();
	        ((CWebDisplace)getDocument()).setPosAndIndex(mScrollPosition,curchild.getDocument().getID());
	    }else{
            ((CWebDisplace)getDocument()).setPosAndIndex(mScrollPosition,null);
	    }

	}

	/**
	 * Clears the pending scroll, so a later step() does nothing until a new scroll is set.
	 */
	public void onComplete() {
		mIsScrolling = false;
		mScrollDistance = mScrollStepSize = 0;
	}
    /**
     * Applies the latest offset before the children are drawn, so each frame shows the current
     * position.
     */
    public void paint(Canvas canvas){
        updatePosition();
        super.paint(canvas);
    }
    
    public void updatePosition() {
        boolean realPositionIsInvalid = false;
        if(mContentContainer != null){
            int oldPos;
            if(mLayoutDirection){
                oldPos =  mContentContainer.getLayoutX();
                if(oldPos != mScrollPosition){
                    mContentContainer.setLayoutX(mScrollPosition);
                    realPositionIsInvalid = true;
		    findCenterChild();
                }
            }
            else{
                oldPos =  mContentContainer.getLayoutY();
                if(oldPos != mScrollPosition){
                    mContentContainer.setLayoutY(mScrollPosition);
                    realPositionIsInvalid = true;
		    findCenterChild();
                }
            }
	    // The children's real positions are recomputed only after the container moved, while the
	    // document gets the offset on every call.
	    if(realPositionIsInvalid){
                mContentContainer.checkRealPosition(mScreen.getPosition());
	    }
	    updatePosAndIndex();
        }
    }
	private void findCenterChild()
	{
		int sliderSize;
		int contentPos;
		int childSize;
		if(mLayoutDirection){
			sliderSize = getContentWidth();
			contentPos = mContentContainer.getLayoutX();
			childSize = mContentContainer.getComponent(0).getLayoutWidth();
		}
		else{
			sliderSize = getContentHeight();
			contentPos = mContentContainer.getLayoutY();
			childSize = mContentContainer.getComponent(0).getLayoutHeight();
		}
		// A zero child size returns early and keeps the previous centre index.
		if (childSize == 0) {
			return;
		}
		// Index of the child covering the viewport centre: a viewport of 300, offset -200 and
		// child size 100 give (150 + 200) / 100 = 3.
		curCircle = ((sliderSize>>1) - contentPos)/childSize;
		if((sliderSize > childSize) && (curCircle*sliderSize+contentPos < 0)){
			curCircle++;
		}
		
	}
}
