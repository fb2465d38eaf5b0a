/*
 * Scrolls a vertical stack of child components inside a fixed viewport. Children are routed into
 * an inner BoxLayout container whose y offset equals mScrollPosition, which is kept between a
 * negative minimum and 0 and is mirrored into the CWebSection document. Touch gestures and D-pad
 * keys either move focus or start scrolls. scroll converts a distance into a frame count via
 * scrollLength, and step then consumes stepSize entries from that index down to 0, so each scroll
 * decelerates. paint pushes the current position into the container before drawing.
 */
package com.brivarel.engine.render.control;

import android.graphics.Canvas;
import android.view.KeyEvent;

import com.brivarel.engine.parser.node.CWebSection;
import com.brivarel.engine.render.core.Animation;
import com.brivarel.engine.render.core.BoxLayout;
import com.brivarel.engine.render.core.Component;
import com.brivarel.platform.Settings;
import com.brivarel.util.L;

public class CWebSectionDisplay extends Animation  {
	private final static int ANIMATION_PERIOD = 20;
	private final static int MAX_FLICK_SIZE = 60;
	/**
	 * Computed once when the class loads, as one sixteenth of the screen height.
	 */
	private final static int KEY_STEP_SIZE = Settings.getScreenHeight() >> 4;

	private int mScrollStepSize;
	private boolean mIsScrolling = false;
	private boolean mIsScrollDown = true;


	// 显示内容。
	// Component mContentContainer 根据scrollposition，偏移显示
	private int mScrollPosition;
	private Component mContentContainer;


	@Override
	public boolean init() {
		// 初始化滚动位置
		mScrollPosition = ((CWebSection) this.getDocument()).getScrollposition();
		setPrefSize(mStyle.width, mStyle.height);
		mContentContainer = new Component();
		mContentContainer.setLayoutManager(new BoxLayout(1));
		mContentContainer.setPrefX(0);
		mContentContainer.setPrefY(mScrollPosition);
		mContentContainer.setPrefWidth(getPrefWidth());
		// Calls super.add because this class's add is overridden to route into the container.
		super.add(mContentContainer);
		return true;
	}


	@Override
	public void add(Component cmp) {
		mContentContainer.add(cmp);
	}


	@Override
	public boolean onGesture(int gestureEvent, int distance) {

		boolean consumed = true;
		// release never starts an inertia scroll while this stays false
		boolean isGESTURE_VPAN = false;

		if (gestureEvent == 24) {
			// vertical flick
			int velocity = 0;
			if (distance > 0) {
				// Velocity is half the absolute distance. Example: distance -80 gives velocity 40
				// and scrolls with scrollDown false.
				velocity = distance >> 1;
			} else {
				velocity = -distance >> 1;
			}
			scroll(velocity, MAX_FLICK_SIZE, distance > 0);

			if (L.DEBUG) L.d("CWebSectionDisplay", "VFLICK - velocity=" + String.valueOf(distance));
		}else if (gestureEvent == 26) {
			// vertical pan
			if (!mIsScrolling) {
				// A pan moves the content directly by the pan distance through one step call and
				// is ignored while an animated scroll runs. Example: distance -30 sets down and a
				// step of 30, so the position rises by 30, clamped at 0.
				mLastVPANTime = System.currentTimeMillis();

				if (distance < 0) {
					mIsScrollDown = true;
					mScrollStepSize = -distance;
				} else {
					mIsScrollDown = false;
					mScrollStepSize = distance;
				}

				if (step()) repaint();
				if (L.DEBUG) L.d("CWebSectionDisplay", "VPAN - distance=" + String.valueOf(distance));
			}
		} else if (gestureEvent == 28) {
			// touch release
			if (!isGESTURE_VPAN) return false;

			long elapsed = System.currentTimeMillis() - mLastVPANTime;

			// Example: a release 40 ms after the last pan gives a preferred distance of 60.
			if (elapsed <= 100) {
				scroll((int)(100 - elapsed), MAX_FLICK_SIZE, mIsScrollDown);
			}
		} else {
			// A press halts any running scroll. This gesture and every other unhandled gesture go
			// to the superclass, whose result is returned.
			if (gestureEvent == 21) {
				// touch press
				stopScrolling();
			}
			consumed = super.onGesture(gestureEvent, distance);
		}

		return consumed;
	}
	@Override
	public boolean onKey(int keyEvent, int keyCode) {
		if (super.onKey(keyEvent, keyCode)) {
			return true;
		}

		if (mScreen == null) {
			return false;
		}

		// The focus list is built lazily once and then reused.
		if (focusableComponents == null) {
			focusableComponents = generateFocusableComponents();
		}
		if (focusableComponents == null || focusableComponents.size() == 0) {
			return false;
		}
		Component currentFocus = mScreen.getFocus();
		Component newFocus = null;
		if (currentFocus != null) {
			// Left and right move to the neighbour in list order; at either end newFocus stays
			// null.
			int currentIndex = focusableComponents.indexOf(currentFocus);
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				if (currentIndex > 0) {
					newFocus = focusableComponents.elementAt(currentIndex - 1);
				}
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				if (currentIndex < focusableComponents.size() - 1) {
					newFocus = focusableComponents.elementAt(currentIndex +1);
				}
			} else if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				// rowTolerance is the 10 px tolerance for counting as the same row. bestDistance holds
				// the best horizontal distance so far, starting at the screen width.
				int rowTolerance = 10;
				// Scans backward, skipping invisible candidates and those whose bottom lies below
				// the current top. Among candidates whose bottoms are within 10 px of the chosen
				// row, the horizontally closest wins; a candidate at least 10 px lower replaces
				// the choice. Example: current left 50; A (bottom 190, left 300) is chosen at
				// distance 250, then B (bottom 185, left 60) is 5 px off and 10 away, so B wins.
				int bestDistance = Settings.getScreenWidth();
				int rowGap = 0;
				int curFocusX = currentFocus.getRealPosition().left;
				int curFocusY = currentFocus.getRealPosition().top;
				Component candidate = null;
				for (int i = currentIndex -1; i >= 0; --i) {
					candidate = focusableComponents.elementAt(i);
					if (!candidate.isRealVisible())
						continue;
					int x = candidate.getRealPosition().left;
					int y = candidate.getRealPosition().bottom;
					if (y > curFocusY) {
						continue;
					} else {
						if (newFocus != null) {
							if ((rowGap = y - newFocus.getRealPosition().bottom) <= rowTolerance
									&& rowGap >= -rowTolerance) {
								if (bestDistance > Math.abs(x - curFocusX)) {
									bestDistance = Math.abs(x - curFocusX);
									newFocus = candidate;
								}
							} else if (rowGap >= rowTolerance){
								bestDistance = Math.abs(x - curFocusX);
								newFocus = candidate;
							}
						} else {
							bestDistance = Math.abs(x - curFocusX);
							newFocus = candidate;
						}
					}

				}
			} else if(keyCode ==  KeyEvent.KEYCODE_DPAD_DOWN) {
				int rowTolerance = 10;
				int rowGap = 0;
				int bestDistance = Settings.getScreenWidth();
				int curFocusX = currentFocus.getRealPosition().left;
				// Mirrors the up case using tops and a forward scan. A candidate more than 10 px
				// above the chosen row replaces it, and one more than 10 px below ends the scan.
				int curFocusY = currentFocus.getRealPosition().bottom;
				Component candidate = null;
				for (int size = focusableComponents.size(), i = currentIndex +1; i< size; ++i) {
					candidate = focusableComponents.elementAt(i);
					if (!candidate.isRealVisible()) {
						continue;
					}
					int x = candidate.getRealPosition().left;
					int y = candidate.getRealPosition().top;
					if (y < curFocusY) {
						continue;
					} else {
						if (newFocus != null) {
							if ((rowGap = y - newFocus.getRealPosition().top) <= rowTolerance
									&& rowGap >= -rowTolerance) {
								if (bestDistance > Math.abs(x - curFocusX)) {
									bestDistance = Math.abs(x - curFocusX);
									newFocus = candidate;
								}
							} else if (rowGap > rowTolerance) {
								break;
							} else {
								bestDistance = Math.abs(x - curFocusX);
								newFocus = candidate;
							}
						} else {
							bestDistance = Math.abs(x - curFocusX);
							newFocus = candidate;
						}
					}

				}

			}
		} else {
			// With no current focus, up or left takes the last visible component and down or right
			// the first. If none is visible, newFocus ends at the last one examined.
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				Component candidate = null;
				for (int i=focusableComponents.size()-1; i>=0; --i) {
					candidate = focusableComponents.elementAt(i);
					newFocus = candidate;
					if (candidate.isRealVisible()) {
						break;
					}
				}

			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				Component candidate = null;
				for (int i=0; i<focusableComponents.size(); ++i) {
					candidate = focusableComponents.elementAt(i);
					newFocus = candidate;
					if (candidate.isRealVisible()) {
						break;
					}
				}
			}
		}
		boolean ret = false;
		if (newFocus != null) {
			mScreen.setFocus(newFocus);
			ret = true;
		}
		// Scrolls when no focus moved or the new focus's clip top is within 5 px of the viewport
		// top. Example: screen height 800 gives a 50 px distance with a step of 5.
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (newFocus == null || newFocus.getVisibleClip().top < mContentContainer.getVisibleClip().top + 5) {
				scroll(KEY_STEP_SIZE, KEY_STEP_SIZE/10, true);
				ret = true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (newFocus == null || newFocus.getVisibleClip().bottom > mContentContainer.getVisibleClip().bottom - 5) {
				scroll(KEY_STEP_SIZE, KEY_STEP_SIZE/10, false);
				ret = true;
			}
		}
		return ret;
	}


	private void stopScrolling() {
		mIsScrolling = false;
		stop();
		mScrollStepSize = 0;
	}


	private void scroll(int prefDistance, int stepSize, boolean scrollDown) {
		mIsScrollDown = scrollDown;
		mScrollStepSize = stepSize;
		if (prefDistance > 0) {
			int scrollFrames = calculateFrames(prefDistance);
			// stepIndex starts at frames-1, so step reads stepSize from that index down to 0.
			stepIndex = scrollFrames - 1;
			if (scrollFrames > 0) {
				mIsScrolling = true;
				submit(ANIMATION_PERIOD, scrollFrames);
			}
		} else {
			mIsScrolling = false;
		}
	}


	// number of frames whose summed steps cover the distance
	private int calculateFrames(final int scrollDistance) {
		int frames = 0;
		if (scrollDistance < 2000) {
			// scrollLength[i] is the sum of stepSize[0..i]. Example: distance 60 stops at index 10
			// (61), so 11 frames are used, and stepSize[10..0] sums to 61. Distances of 2000 or
			// more use all 64 entries.
			while (scrollDistance > scrollLength[frames]) {
				++frames;
			}
			return ++frames;
		} else {
			frames = scrollLength.length;
		}
		return frames;
	}


	@Override
	public boolean isRunning() {
		return mIsScrolling;
	}

	private long mLastVPANTime;

	private static int stepSize[] = {
		1,1,3,3,5,5,7,7,9,9,
		11,11,13,13,15,15,17,17,19,19,
		21,21,23,23,25,25,27,27,29,29,
		31,31,33,33,35,35,37,37,39,39,
		41,41,43,43,45,45,47,47,49,49,
		51,51,53,53,55,55,57,57,59,59,
		61,60,60,60
	};
	private static int scrollLength[] = {
		1,2,5,8,13,18,25,32,41,50,
		61,72,85,98,113,128,145,162,181,200,
		221,242,265,288,313,338,365,392,421,450,
		481,512,545,578,613,648,685,722,761,800,
		841,882,925,968,1013,1058,1105,1152,1201,1250,
		1301,1352,1405,1458,1513,1568,1625,1682,1741,1800,
		1861,1921,1981,2041
	};
	private int stepIndex = 0;
	private int stepSizeLength = stepSize.length;

	@Override
	public boolean step() {

		boolean changed = false;
		// The result is negative by the amount the content exceeds the viewport. Example: viewport
		// 400 and content 1000 give -600.
		int minTopPosition = getContentHeight() - mContentContainer.getLayoutHeight();
		if (minTopPosition >= 0) {
			return false; // because the content is fit in the display
		}
		int contentTopPosition = mScrollPosition;

		int newTopPosition = contentTopPosition;
		int step = mScrollStepSize;

		// Animated scrolls take steps from the table; a pan uses mScrollStepSize.
		if (mIsScrolling){
			if (stepIndex >= 0 && stepIndex <=stepSizeLength){
				step = stepSize[stepIndex--];
			}else {
				return false;
			}
		}

		if (mIsScrollDown) {
			newTopPosition = contentTopPosition + step;
		} else {
			newTopPosition = contentTopPosition - step;
		}

		if (newTopPosition >= 0) {
			newTopPosition = 0;
		} else if (newTopPosition < minTopPosition) {
			newTopPosition = minTopPosition;
		}


		// An unchanged position means a bound was reached, so the scroll flag is cleared and
		// isRunning reports false.
		if (newTopPosition != contentTopPosition) {
			// The document copy is updated so the position survives a rebuild through init.
			mScrollPosition = newTopPosition;
			((CWebSection) this.getDocument()).setScrollposition(mScrollPosition);
			changed = true;
		} else {
			mIsScrolling = false;
		}
		return changed;
	}


	@Override
	public void onComplete() {
		// Resets the step index so a new scroll starts from a clean index.
		stepIndex = 0;
		mIsScrolling = false;
	}


	@Override
	public void paint(Canvas canvas) {
		checkposition();
		super.paint(canvas);
	}

	private void checkposition(){
		boolean realPositionIsInvalid = false;
		int oldPos = mContentContainer.getLayoutY();
		// The container is re-laid only when the position differs, and its real positions are then
		// recomputed against the screen position.
		if (oldPos !=mScrollPosition ){
			mContentContainer.setLayoutY(mScrollPosition);
			realPositionIsInvalid = true;
		}
		if (realPositionIsInvalid) {
			mContentContainer.checkRealPosition(mScreen.getPosition());
		}
	}
}
