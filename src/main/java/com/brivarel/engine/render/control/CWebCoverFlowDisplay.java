package com.brivarel.engine.render.control;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import com.brivarel.engine.parser.attribute.dom.CoverFlowDOM;
import com.brivarel.engine.parser.attribute.dom.SliderDOM;
import com.brivarel.engine.parser.iconcache.IconCacheObject;
import com.brivarel.engine.parser.node.CWebCoverFlow;
import com.brivarel.engine.parser.node.CWebImage;
import com.brivarel.engine.render.core.Animation;
import com.brivarel.engine.render.core.Command;
import com.brivarel.engine.render.core.CommandListener;
import com.brivarel.engine.render.core.Component;
import com.brivarel.util.L;

public class CWebCoverFlowDisplay extends Animation implements CommandListener {
	private static final String picDownFailed = "加载失败";
	private static final String picDownloading = "加载中...";

	private static final int ANIMATION_PERIOD = 20;//animation frame period
	private static final int SCROLL_STEP_SIZE = 10;//the scroll size in every frame
	private static final int FLICK_STEP_SIZE = 30;//for flick
	
	private CWebCoverFlow mCoverFlow;
	private IconCacheObject[] mCaches;		// Array of cache object
	private IconCacheObject mDefaultCache;
	private Bitmap[] mBitmaps;		// Array of bitmaps
	private Bitmap mDefaultBitmap;
	private Camera mCamera;			// Camera
	private Matrix[] mMatrixs;		// Array of image view matrix

	private int mChildNumber;
	
	private int mCurrentIndex;//position in child list
	private int mLastIndex;
	private int mDefaultIndex;
	
	private int mChildH;	// Image view height
	private int mChildW;	// Image view width
	private int mChildTop;	// Image view top position

	private int		 mTextX;
	/**
	 * for child, used for:<br>
	 *  <li> [0] visible in the layout or not<br>
	 *  <li> [1] current X position<br>
	 *  <li> [2] rotation angle of y<br>
	 *  <li> [3] X offset inside the content<br>
	 *  <li> [4] download failed flag
	 */
	private int[][]	 mChildInfos;//[num][0,1,2,3,4]
	private int		 mCoverCenterX;
	private int		 mContentLength;//total length of all child
	private int		 mCoverFlowWidth;
	private Paint[]	 mPaints;
	private int		 mReflection;
	private boolean ready;
	
	//the key of showing navigation bar
	private int		 mShowNavigationBar;
	private static final int mDefNavRadius = 5;
	private static final int mDefNavCircleOffset = 4 * mDefNavRadius;
	private static final int mDefNavToBorder = 19;
	private int		 mMaxRotationAngle = 50;//rotation angle will be limited in maxrotationangle;
	private boolean	 mAlphaMode = true;
	
	private int touchedX;
	private int touchedY;
	
	//========data for scroll
	private boolean mIsScrolling = false;
	private boolean mScrollDirection = true;// direction of pull,true for pull forward (content come from left),false revert
	private int mScrollStepSize;// step size of every pull
	private int mScrollDistance = 0;// remaining distance to scroll
	private int mScrollPosition = 0;// pos offset of current scroll;
		
	@Override
	public boolean init() {
		mCoverFlow = (CWebCoverFlow)(getDocument());
		
		setPrefSize(mStyle.width, mStyle.height);
		
		if ( mCoverFlow.getChild() != null ) {
			setFocusable(true);
			setCommandListener( this );
			// On the cached path the layout, the scroll position and the current index are
			// restored from the node. This way a re-created display shows the same state.
			if(mCoverFlow.isInited()){
				//from cache
				loadInit();
				ready=true;
			}else{//not cached
				doInit();
				saveInit();
				mCoverFlow.setInited(true);
			}
			// Bitmaps and caches are always allocated fresh here, because release() drops them.
			mBitmaps = new Bitmap[mChildNumber];
			mCaches = new IconCacheObject[mChildNumber];
		}
		return true;
	}

	
	//load init
	private void loadInit(){
		int[] displayinfo=mCoverFlow.getmDisplayInfos();
		mChildH=displayinfo[0];
		mChildW=displayinfo[1];
		mChildTop=displayinfo[2];
		mChildNumber=displayinfo[3];
		mCoverCenterX=displayinfo[4];
		mContentLength=displayinfo[5];
		mCoverFlowWidth=displayinfo[6];
		mReflection=displayinfo[7];
		mTextX=displayinfo[8];
		mChildInfos =mCoverFlow.getmChildInfos();
		mMatrixs=mCoverFlow.getmMatrixs();
		mPaints=mCoverFlow.getmPaints();
		this.mCamera=mCoverFlow.getmCamera();
		this.mCurrentIndex=mCoverFlow.getDefaultIndex();
		this.mScrollPosition=mCoverFlow.getScrollPosition();
		CoverFlowDOM dom=(CoverFlowDOM)mDocument.getDOM();
		mShowNavigationBar=dom.navigation;
		mAlphaMode=dom.alpha!=CoverFlowDOM.OFF;
	}
	
	//save init
	private  void saveInit(){
		// The order of this array must match the indexes read in loadInit.
		int[] displayinfo={
				mChildH,
				mChildW,
				mChildTop,
				mChildNumber,
				mCoverCenterX,
				mContentLength,
				mCoverFlowWidth,
				mReflection,
				mTextX,
		};
		mCoverFlow.setmDisplayInfos(displayinfo);
		mCoverFlow.setmChildInfos(mChildInfos);
		mCoverFlow.setmMatrixs(mMatrixs);
		mCoverFlow.setmPaints(mPaints);
		mCoverFlow.setmCamera(mCamera);
		
	}
	//not from cache
	private void doInit(){
		mChildNumber = mCoverFlow.getChild().size();
		mCoverFlowWidth = getPrefWidth();
		mCoverCenterX = getPrefWidth() / 2;
	
		mChildInfos = new int[mChildNumber][5];
		mMatrixs = new Matrix[mChildNumber];
		mPaints = new Paint[mChildNumber];
		initMatrixsAndPaints();
		
		mCurrentIndex = 0;
		
		mCamera = new Camera();
		// ready only becomes true in initChildInfos. Without a child image node, onDraw draws
		// nothing.
		ready=false;
		
		//get navigation and default index ...
		CoverFlowDOM dom=(CoverFlowDOM)mDocument.getDOM();
		mShowNavigationBar=dom.navigation;
		mDefaultIndex=dom.selected;
		mReflection=dom.reflection;
		if(dom.alpha==CoverFlowDOM.OFF){
			mAlphaMode=false;
		}
		CWebImage childImageNode = mCoverFlow.getChildNode();
				
		if (childImageNode != null) {
			initChildInfos(childImageNode);
			updateChildInfo();
		}
	}
	private void initMatrixsAndPaints() {
		// update matrix index and others
		for (int i = 0; i < mMatrixs.length; i++) {
			mMatrixs[i] = new Matrix();
			mPaints[i]=new Paint();
			mPaints[i].setColor(Color.WHITE);
			mPaints[i].setAntiAlias(true);
		}
	}
	
	public int getCurrentIndex() {
		return mCurrentIndex;
	}
	@Override
	public void refresh(Object obj, Object objectID) {
		if(objectID instanceof CWebImage){
			int index=mCoverFlow.getChild().indexOf(objectID);
			if(obj!=null&&obj instanceof IconCacheObject){
				mCaches[index]=(IconCacheObject)obj;
				initSize(index,(CWebImage)objectID);
			}else{
				// A missing cache object marks the child as failed, and drawPic then shows the
				// failure text instead of the loading text.
				mChildInfos[index][4]=1;//failed ‘ll show 加载失败
			}
		}else if(objectID!=null && objectID.equals("defaultBitmap")){
			mDefaultCache=mCoverFlow.getDefaultCache();
			if(mDefaultCache!=null){
				//only update the default bitmap
				mDefaultBitmap=mDefaultCache.getReflectedImage(
						mChildW, mChildH, mReflection);
			}
		}
		updateChildInfo();
		repaint();
	}

	private int initSize(int index,CWebImage child) {
		mBitmaps[index] =mCaches[index].getReflectedImage(mChildW,mChildH,mReflection);
		return 0;
	}
	private int getValidateWidth( int desWidth) {
		// A value of 80001, or any value below -100, gives -1. A value from -100 to -1 is a
		// percentage of the preferred width: -50 with a width of 320 gives 160.
		if ( desWidth == 5 * 16000 + 1 || desWidth < -100) {
			return -1;
		} else if ( 0 > desWidth ) { // 小于0，为百分比
			if ( getPrefWidth() < 0  ||  getPrefWidth() == 5 * 16000 + 1)
				return -1;
			else
				return -desWidth * getPrefWidth() / 100;
		}
			
		return desWidth;
	}

	// 高度有效性判断，算法同宽度判断一样 
	private int getValidateHeight( int desHeight ) {
		if( desHeight == 5 * 16000 + 1 || desHeight < -100) {
			return -1;
		} else if ( 0 > desHeight  ) {
			if ( getPrefHeight() < 0  ||  getPrefHeight() == 80001)
				return -1;
			else
				return -desHeight * getPrefHeight() / 100;
		}
			
		return desHeight;
	}
	private void initChildInfos(CWebImage image) {
		//initialize elements of child
		mChildW = image.getStyle().width;//取得子图片的宽度
		mChildH = image.getStyle().height;//取得子图片的高度
		
		mChildW=getValidateWidth(mChildW);
		mChildH=getValidateHeight(mChildH);
		
		//get text offset
		mTextX=(int)((mChildW-mPaints[0].measureText(picDownFailed))/2);
		
		// Children overlap, and each one starts 18/50 of a child width after the previous one. For
		// a width of 100 and 5 children the step is 36, so the length is 36*4+100 = 244.
		mContentLength=mChildW*18/50*(mChildNumber-1)+mChildW;
		//get top
		mChildTop=(getPrefHeight()-mChildH)/2;
		//get offset
		mChildInfos[0][3]=0;
		ready=true;
		for (int i = 1; i < mChildNumber; i++) {
			mChildInfos[i][3]=mChildInfos[i-1][3]+
					mChildW*18/50;
		}
		// -1 selects the middle child. An out-of-range selection keeps index 0.
		if(mDefaultIndex==-1){
			mCurrentIndex=(mChildNumber-1)/2;
		}else if(mDefaultIndex>=0&&mDefaultIndex<mChildNumber){
			mCurrentIndex=mDefaultIndex;
		}
		scrollToChild(mCurrentIndex, true);
	}
	
	
	@Override
	public boolean onGesture(int gesture, int gesturePara) {
		boolean re = true;
		switch(gesture) {
		case 24:                   // flick
		case 25:
			if (L.DEBUG) L.d("CWebSliderDisplay", "HFLICK");
			if (!mIsScrolling) {
				//当新的位置和上一次位置不同时，就应该使切换到新位置，而不是flick
				if(mLastIndex==mCurrentIndex){
					int currentindex=mScrollDirection?mCurrentIndex-1:mCurrentIndex+1;
					// scrollToChild returns false for an index outside the list. In that case the
					// flick falls back to aligning with the nearest child.
					if(!scrollToChild(currentindex, false)){
						//if have not scrolled,AlignFlickWithChild
						AlignFlickWithChild(mScrollDirection);
					}
				}else{
					AlignFlickWithChild(mScrollDirection);
				}
			}
			break;
		case 27:                   //拖动
			if (L.DEBUG) L.d("CWebSliderDisplay", "HPAN");
			if (!mIsScrolling) {
				if(gesturePara < 0) {
					mScrollDirection = true;
					mScrollStepSize = -gesturePara;
				} else {
					mScrollDirection = false;
					mScrollStepSize = gesturePara;
				}
				// Each pan event moves at most 30 pixels and runs one step() right away, without
				// an animation.
				if(mScrollStepSize>FLICK_STEP_SIZE){
					mScrollStepSize=FLICK_STEP_SIZE;
				}
				mScrollDistance = mScrollStepSize;
				if(step()) {
					repaint();
				}
			}
			break;
		case 28:                   // pan结束
			if (L.DEBUG) L.d("CWebSliderDisplay", "PAN_RELEASE");
			// On release the view snaps to the nearest child, using the slower step of 10.
			AlignChildWithBorder(mScrollDirection);
			break;
		default:
			re = super.onGesture(gesture, gesturePara);
			break;
	
		}
		return re;
	}
	


	private void updateChildInfo() {
		for (int i = 0; i < mChildNumber; i++) {
			mChildInfos[i][1] = mChildInfos[i][3] + mScrollPosition;

			// A child counts as visible when any part of it overlaps from 0 to the layout width.
			if (mChildInfos[i][1] +mChildW >= 0
					&& mChildInfos[i][1] <= getLayoutWidth()) {
				mChildInfos[i][0] = 1;
			} else {
				mChildInfos[i][0] = 0;
			}		
	
			int childCenter = mChildInfos[i][1]+mChildW/ 2;
			int rotationAngle = 0;
			int Xpercent = 0;
			if (childCenter != mCoverCenterX) {
				Xpercent = (childCenter - mCoverCenterX) * 100 / mCoverCenterX;
				// Xpercent is the signed distance of the child's centre from the cover centre, as
				// a percentage of half the width. The angle is -Xpercent³/2000, so 20 gives -4 and
				// 50 gives -62, which is then clamped to -50.
				rotationAngle = (int) -((Xpercent * 500L * Xpercent * Xpercent) / (100 * 100 * 100));
				if(Math.abs(rotationAngle)>mMaxRotationAngle){
					if(rotationAngle<0){
						rotationAngle=-mMaxRotationAngle;
					}else{
						rotationAngle=+mMaxRotationAngle;
					}
				}
			}

			transformImageBitmap(i, rotationAngle, Math.abs(Xpercent));
		}
				
		getMinDest();

	}
	private void transformImageBitmap( int i, int rotationAngle, int dest) {
		// The camera state is saved here and restored at the end, so one child's rotation and zoom
		// do not build up on the next child.
		mCamera.save();
		Matrix imageMatrix = mMatrixs[i];
		int rotation = Math.abs(rotationAngle);
		
		//Reset camera to (0,0,0)
		mCamera.translate(0, 0, 0);
		// If the degree of rotation the less then set it closer
		if (rotation <= mMaxRotationAngle) {
			// The more a child is rotated, the farther it is pushed back in z. At the 50 degree
			// limit that is 350.
			float zoomAmount = (float) (rotation * 7);			
			mCamera.translate(0, 0, zoomAmount);
			if(mAlphaMode){
			// Alpha falls by half for each full half-width of distance. A dest of 0 gives 255, 40
			// gives 204, and 100 gives 128.
			mPaints[i].setAlpha(255-(dest*255/2)/100);
			}
		}
		
		mChildInfos[i][2]=rotation;
		
		//rotate y
		mCamera.rotateY(rotationAngle);
		
		// Set matrix with camera
		mCamera.getMatrix(imageMatrix);
		// Set image position when the rotation is finished
		imageMatrix.preTranslate(-(mChildW / 2), -(mChildH / 2));
		// The pre and post translations make the rotation pivot around the image centre instead of
		// its top-left corner.
		imageMatrix.postTranslate(mChildW / 2, mChildH / 2);
		mCamera.restore();
	}
	
	private Object lock = new Object();//线程锁
	@Override
	public void onDraw(Canvas canvas) {
		// after currentIndex has been initialized
		if (0 <= mCurrentIndex && mCurrentIndex < mChildNumber&&ready) {
			
				//draw the left part first, then the rest from the right so the current child is on top
				synchronized (lock) {
					// Children left of the current one are drawn first, then the rest from the
					// last one down. The current child is drawn last and so lies on top of its
					// neighbours.
					for(int i=0;i<mCurrentIndex;i++){
						drawPic(canvas, i);
					}
					for(int i=mChildNumber-1;i>=mCurrentIndex;i--){
						drawPic(canvas, i);
					}
			}
		}
	}
	//draw bitmap of child through its matrix and paint
	private void drawPic(Canvas canvas,int i){
		canvas.save();
		canvas.translate(mChildInfos[i][1], mChildTop);
		if ( mBitmaps[i] != null ){
			canvas.drawBitmap(mBitmaps[i], mMatrixs[i], mPaints[i]);
		}
		else 
		{
			if (mDefaultBitmap!=null){
				//draw the default bitmap
				canvas.drawBitmap(mDefaultBitmap, mMatrixs[i], mPaints[i]);
			}
			//failed also draw this text
			if(mChildInfos[i][4]==1){
				canvas.drawText(picDownFailed,mTextX, mChildH / 2, mPaints[i]);
			}else{
				canvas.drawText(picDownloading,mTextX, mChildH / 2, mPaints[i]);
			}
		}
		canvas.restore();	
	}
	
	/**
	 * 获取图片中央距离中间线的最近偏移量
	 * @return :可以确定：中间图片的中央在选中线的右边时dest为正值;
	 */
	private int getMinDest(){
		// This has a side effect: mCurrentIndex becomes the child whose centre is nearest the
		// cover centre. On a tie the lower index wins, because the comparison is strict. With no
		// children it returns 99999 and leaves the index unchanged.
		int minDest=99999;
		int tempDest;
		
		for(int i=0;i<mChildNumber;i++){
			tempDest=mChildInfos[i][1]+mChildW/2-mCoverCenterX;
			if(Math.abs(tempDest)<Math.abs(minDest)){
				minDest=tempDest;
				this.mCurrentIndex=i;
			}
		}
		return minDest;
	}
	
	/**
	 * 直接滚动到具体某index的位置
	 * @param index
	 * @param init
	 */
	private boolean scrollToChild(int index, boolean init)
	{
		boolean ret = false;
		if( 0 <= index && index < mChildNumber) {
			if (init) {
				// With init, the position is set at once so that this child's centre lies on the
				// cover centre.
				mScrollPosition = mCoverCenterX - mChildW / 2 - mChildInfos[index][3];
				mCoverFlow.setIndexPosition(mCurrentIndex, mScrollPosition);
			} else {
				int destpoint = mCoverCenterX - mChildW / 2 - mChildInfos[index][3];
				// A negative destination means the position has to grow, which is direction true.
				int destination = mScrollPosition - destpoint;
				if (destination != 0)
					scroll(Math.abs(destination), FLICK_STEP_SIZE, destination < 0 ? true : false);
			}
			ret = true;
		}
		return ret;
	}
	
	/**
	 * 
	 * @param direction:true.You have dragged left/
	 */
	private void AlignChildWithBorder(boolean direction) {
    	//calculate distance between center of CurrentIndex and center of Coverflow
		int destination=getMinDest();
    	if(destination!=0){
    		scroll(Math.abs(destination),SCROLL_STEP_SIZE,destination<0?true:false );
    	}	
	}
	private void AlignFlickWithChild(boolean direction) {
		//calculate distance between center of CurrentIndex and center of Coverflow
		int destination=getMinDest();
		if(destination!=0){
			scroll(Math.abs(destination),FLICK_STEP_SIZE,destination<0?true:false );
		}
	}
	
	//scroll 
	/**
	 * Scroll the Coverflow
	 * @param prefDistance Distance want to move
	 * @param stepSize Step size of every scroll
	 * @param direction Direction want to move. true for pull forward (content come from left),false revert);
	 */
	private void scroll(int prefDistance, int stepSize, boolean direction) {
		mScrollDirection = direction;
		mScrollStepSize = stepSize;
		int scrollDistance = prefDistance;
		if (scrollDistance > 0) {
			//scroll need to submit some times of step,according to scroll distance and step size
			int scrollFrames = calculateFrames(scrollDistance, mScrollStepSize);
			if(scrollFrames>0){
				mIsScrolling = true;
				mScrollDistance = scrollDistance;
				submit(ANIMATION_PERIOD,scrollFrames);
			}
		}else{
			mIsScrolling = false;
			mScrollDistance=0;
		}
	}
	
	private int calculateFrames(int distance,int step){	
		int frames=0;
		// A step of zero or less gives 0 frames, so scroll() then starts nothing.
		if(step>0) {
			frames=distance/step;
			if(distance-frames*step>0){
				frames++;
			}
		}	
		return frames;	
	}
	
	@Override
	public boolean isRunning() {
		return mIsScrolling;
	}
	public void onComplete(){
		// mLastIndex is what onGesture compares against to decide whether a flick moves one child
		// further.
		mLastIndex=mCurrentIndex;
		mIsScrolling = false;
		mScrollStepSize = 0;
		mScrollDistance = 0;
	}
	public boolean step() {
		boolean isMoved = false;
		int contentLeftPosition = mScrollPosition;
		int step ;
		if (mScrollDistance >= mScrollStepSize)
			step = mScrollStepSize;
		else
			step = mScrollDistance;

		if(step==0){
			return isMoved;
		}
		int newTopPosition = contentLeftPosition;
		if (mScrollDirection)
			newTopPosition = contentLeftPosition + step;
		else
			newTopPosition = contentLeftPosition - step;
			
	     // Scroll position is kept in range. At the upper bound the first child starts one third
	     // of a child width before the right edge. At the lower bound the last child sits at
	     // -mChildW/2, so half of it stays visible.
	     if ( newTopPosition > mCoverFlowWidth - mChildW * 2/3) {
			newTopPosition = mCoverFlowWidth - mChildW * 2/3;
	     } else if (newTopPosition < -(mContentLength - mChildW / 2)) {
			newTopPosition = -(mContentLength - mChildW / 2);
		}		
		if (newTopPosition != contentLeftPosition) {
			mScrollPosition = newTopPosition;
			isMoved = true;
		}
		// The full step is subtracted even when the clamp shortened the move, so the animation
		// still ends after the frames that scroll() submitted.
		mScrollDistance -= step;
		if (mScrollDistance == 0) {
			mIsScrolling = false;
		}
		// This shares the lock with onDraw, so a frame never draws child infos that are only half
		// updated.
		synchronized (lock) {
			updateChildInfo();
			mCoverFlow.setIndexPosition(mCurrentIndex,mScrollPosition);
		}
		return isMoved;
	}
	
	
	//draw box (navigation square)
	public void onDrawBox(Canvas c){
		//whether show the navigation
		if(mShowNavigationBar==SliderDOM.NAVI_NONE || mChildNumber<1){
			return;
		}
		//whether show suspend mode
		boolean isSuspend = false;
		// 1 draws the dots over the content with a translucent band. Other non-zero values place
		// them in the bottom padding.
		if(mShowNavigationBar==SliderDOM.NAVI_INSET){
			//mShowNavigationBar==1,show suspend mode by default
			isSuspend=true;
		}
		int sliderBoxSize = getLayoutWidth();
		int navPos;
		if (isSuspend) {
			//to get the position of slider navigation
			navPos = getContentHeight() - mDefNavToBorder;
		} else {
			navPos = mStyle.border_top_width + mStyle.padding_top + getContentHeight() + (mStyle.padding_bottom >> 1); 
		}
		if ( navPos < mDefNavRadius ) 
			return;
		
		// The row of dots is centred. With a width of 320 and 5 children, 320-80 = 240, so the
		// dots start at 120 and end at 200.
		int navStart = sliderBoxSize - (mChildNumber - 1) * mDefNavCircleOffset;
		if ( navStart <= 0 ) 
			return;
			
		navStart = navStart / 2;
		Paint paint = getPaint();
		paint.setColor(0x77FFFFFF);
		
		int x = mStyle.border_left_width + mStyle.padding_left;
		Rect r = new Rect(x,
								navPos - mDefNavRadius - 1,
								getContentWidth() - x * 2, 
								getContentHeight());
		if ( mShowNavigationBar == SliderDOM.NAVI_INSET ) { 
				c.drawRect(r,paint);
			}
			
		for ( int i = 0; i < mChildNumber; i++ ) {
				
				if ( i == mCurrentIndex )
					paint.setColor(0xFFFF7F00);
				else 
					paint.setColor(0xFFF3F3F3);
					
				c.drawCircle(navStart, navPos, mDefNavRadius, paint);
				navStart = navStart + mDefNavCircleOffset;
			}	
		paint.setColor(0xFFFFFFFF);
		
	}
	
	/**
	 * mark the touch point
	 */
	public void markTouchedXY(int x,int y){
		touchedX=x;
		touchedY=y;
	}
	
	/**
	 * 
	 * @param cmd
	 * @param cmp
	 * @return
	 * whether the command was handled
	 */
	public boolean onCommand(Command cmd,Component cmp){
		boolean ret=true;
		//touch the left/right 1/4,will do navigation
		Rect rect=getRealPosition();
		// A tap in the left or right quarter moves one child. A tap in the middle is passed on as
		// a click.
		if(touchedX<rect.left+(rect.right-rect.left)/4){
			scrollToChild(mCurrentIndex-1, false);
		}else if(touchedX>rect.right-(rect.right-rect.left)/4){
			scrollToChild(mCurrentIndex+1, false);
		}else{
			ret=mDocument.onClick();
		}
		return ret;
	}
	public boolean onHold(Command cmd,Component cmp){
		return false;
	}
	//for focus onFocus()
	public boolean onFocus(Command cmd,Component cmp){
		return false;
	}
	
	public void release() {
		
	    if ( mCaches != null ) {
	    		for ( int i = 0; i < mCaches.length; i++ ) { 
	    			if ( mCaches[i] != null) {
	    				// Each bitmap is given back to the cache it came from before both
	    				// references are dropped.
	    				mCaches[i].releaseImage(mBitmaps[i]);
	    				mCaches[i] = null;
				    	mBitmaps[i] = null;
	    			}
	    		}
	    }
	    mCaches = null;
	    mBitmaps = null;
	    if(mDefaultCache!=null){
	    	mDefaultCache.releaseImage(mDefaultBitmap);
	    	mDefaultCache=null;
	    	mDefaultBitmap=null;
	    }
	    super.release();
	}

}
