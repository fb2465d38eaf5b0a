/*
 * Moves a slider's children through a single content container along one axis, horizontal or
 * vertical, by changing mScrollPosition. Gestures, scrollToChild and scrollToDirection set a
 * distance, step size and direction, then either call step() once or hand a frame count to the
 * Animation base through submit; step() moves at most one step each call and onComplete clears the
 * state. On first paint mLeftPos, the inset that centres one child, is computed; every paint then
 * copies mScrollPosition onto the container, recomputes curCircle and reports position and child
 * ID to the CWebSlider node. Removing a child before the current one is offset through
 * realScrollPosition, which invalidate applies.
 */
package com.brivarel.engine.render.control;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.brivarel.engine.parser.attribute.dom.SliderDOM;
import com.brivarel.engine.parser.node.CWebSlider;
import com.brivarel.engine.render.core.Animation;
import com.brivarel.engine.render.core.BoxLayout;
import com.brivarel.engine.render.core.Component;
import com.brivarel.util.L;

public class CWebSliderDisplay extends Animation {

    /** 按点切换动画周期 **/
    private static final int ANIMATION_PERIOD = 20;
    /** 滚动的步进值 **/
    private static final int SCROLL_STEP_SIZE = 25;
    /** 滑动的步进值 **/
    private int FLICK_STEP_SIZE = 70;

    /** 显示圆点的边界值 */
    private static final int mDefNavToBorder = 15;
    /** 显示圆点半径 **/
    private static final int mDefNavRadius = 4;
    /** 画的每个圆中心的间隔距离 **/
    private static final int mDefNavCircleOffset = 20;

    /** 当前处于哪一个图标的下标 **/
    private int curCircle;
    /** 上次处于哪一个图标的下标 **/
    private int lastCircle = -1;
    
    /** 设置每个图片之间的排列方向 **/
    private boolean mLayoutDirection;
    /** 每一帧滚动的步长 **/
    private int mScrollStepSize;
    
    /** 0:不显示 1：显示底条 **/
    private int mShowNavigationBar;
    
    /** 控件中的直接子控件(可滚动变化) */
    private Component mContentContainer;

    /**
     * Ping-pong state for scrollToDirection: 1 flips the requested direction and -1 keeps it; it
     * changes only at the first or last child and is kept in between.
     */
    private int scrollDirection = -1;

    /** 真实的滚动位置 **/
    private int realScrollPosition = 0;
    /** 是否正在滚动（手指非拖动） */
    private boolean mIsScrolling = false;
    /** 是否向右侧移动(手指拖动) */
    private boolean mScrollDirection = true;
    /** 滚动总距离值(手指非拖动) **/
    private int mScrollDistance = 0;
    /** 内容区横坐标 **/
    private int mScrollPosition = 0;
    /** 子控件左侧的位置，也即换帧时子控件的对齐位置 **/
    private int mLeftPos = 0;
    /** 初始化mLeftPos **/
    private boolean initLeftPos = false;

    @Override
    public boolean init() {
        // Resumes from the position stored in the node, so a re-created display keeps its place.
        mScrollPosition = ((CWebSlider) this.getDocument()).getScrollposition();
        if (mStyle == null) {
            mLayoutDirection = true;
        } else {
            this.setPrefSize(mStyle.width, mStyle.height);
            // Only the style layout value 8203 selects vertical arrangement; a missing style or
            // any other value keeps horizontal.
            if (mStyle.layout == 8203) {
                mLayoutDirection = false;
            } else {
                mLayoutDirection = true;
            }
        }
        // Example: a preferred width of 320 gives 48, so a 320-pixel page flick takes 7 frames (6
        // full steps plus a 32-pixel remainder).
        if( mLayoutDirection ) {
            //水平
            FLICK_STEP_SIZE = getPrefWidth()*3/20;
        } else {
            //垂直
            FLICK_STEP_SIZE = getPrefHeight()*3/20;
        }
        SliderDOM dom = (SliderDOM) mDocument.getDOM();
        mShowNavigationBar = dom.navigation;
        return true;
    }

    /**
     * 设置内容区域容器
     * 
     * @param cmp
     *            控件
     */
    public void setContentContainer(Component cmp) {
        // A lazy-load display becomes the container itself; for any other component a plain
        // container is created, and add() puts the component inside it.
        if (cmp instanceof CWebLazyLoadDisplay) {
            mContentContainer = cmp;
        } else {
            mContentContainer = new Component();
        }
        int direction;
        if (mLayoutDirection) {
            direction = 0;// 水平
        } else {
            direction = 1;// 垂直
        }
        // Box layout axis 0 is horizontal and 1 vertical, matching mLayoutDirection.
        mContentContainer.setLayoutManager(new BoxLayout(direction));
        // Only the cross-axis size is fixed to the slider's preferred size; the slide-axis size is
        // left to the layout of the children.
        if (mLayoutDirection) {
            mContentContainer.setPrefHeight(getPrefHeight());
        } else {
            mContentContainer.setPrefWidth(getPrefWidth());
        }
    }

    @Override
    public void add(Component cmp){
        // The first component added decides what kind of container is used.
        if (mContentContainer == null) {
            setContentContainer(cmp);
            /*
             * 把内容区域子控件添加到该控件，若在添加其他子控件之前，添加内容区域子控件，则会出现， 绘制中， 1
             * 内容区域子控件不可见，还是不知道内容区域子控件为何物； 2 该容器控件不知道其下面还有子控件，会把其他子控件也画在其下面
             */
            super.add(mContentContainer);
        }
        if (!(mContentContainer instanceof CWebLazyLoadDisplay)) {
            // 如果容器非懒加载容器，则添加子控件；
            // 如果懒加载容器则不需要添加(这里的cmp实际上为懒加载方式时所添加的子控件，若添加则会触发onAdd()方法)
            mContentContainer.add(cmp);
        }
    }

    @Override
    public boolean onGesture(int gesture, int delta) {
        // Gestures are consumed unless a branch below clears the flag.
        boolean consumed = true;
         if (mContentContainer == null) {
            consumed = super.onGesture(gesture, delta);
         } else {
            switch (gesture) {
            // Gesture 21 returns false without moving anything.
            case 21:
                consumed = false;
                break;

            case 24:
            case 25:
                // 飞滚
                if (L.DEBUG) {
                    L.d("CWebSliderDisplay", "HFLICK");
                }
                {
                    // A flick is ignored while an animation is still running.
                    if (mIsScrolling) {
                        break;
                    }

                    boolean forward = (delta > 0);
                    AlignFlickWithChild(forward);
                }
                break;
            case 26:// 上下边界的不消费滑动手势
            case 27:
                if (L.DEBUG) {
                    L.d("CWebSliderDisplay", "HPAN");
                }
                // Gesture 26 on a horizontal slider and 27 on a vertical one are passed to the
                // base; the other gesture of the pair pans the content.
                if ((gesture == 26) && mLayoutDirection) {
                    consumed = super.onGesture(gesture, delta);
                } else if ((gesture == 27) && !mLayoutDirection) {
                    consumed = super.onGesture(gesture, delta);
                } else {
                    if (mIsScrolling) {
                        break;
                    }
                    // A negative delta sets direction true, which raises the position in step();
                    // the step and the distance are both |delta|, so the single step() call moves
                    // exactly |delta|, clamped at the ends. Example: delta -12 moves the content
                    // +12.
                    if (delta < 0) {
                        mScrollDirection = true;
                        mScrollStepSize = -delta;
                    } else {
                        mScrollDirection = false;
                        mScrollStepSize = delta;
                    }
                    mScrollDistance = mScrollStepSize;// 每次都只滚动步长值
                    // When step() cannot move, because the content is at an edge or fits the
                    // slider, the pan is reported unconsumed.
                    if (step()) {
                        repaint();
                    } else {
                        consumed = false;
                    }
                }
                break;
            case 28:
                // 拖动释放
                if (L.DEBUG) {
                    L.d("CWebSliderDisplay", "PAN_RELEASE");
                }
                // On release the content snaps using the direction of the last pan.
                boolean forward = mScrollDirection;
                AlignChildWithBorder(forward);
                break;
            default:
                consumed = super.onGesture(gesture, delta);
                break;
            }
        }
        return consumed;
    }

    /**
     * 使子组件图片向左侧或右侧最近对齐滑动框边界
     * 
     * @param direction
     *            是否向右滚动
     */
    private void AlignChildWithBorder(boolean direction) {
        if (mContentContainer == null || mContentContainer.countComponents() < 1) {
            return;
        }
        // The first child's size serves as the size of every page.
        Component child = mContentContainer.getComponent(0);

        int contentPos = mScrollPosition;
        int childSize;
        int borderPos; // 滑动框边界位置，右贴齐则为边框尺寸，左贴齐则为左边框位置
        if (mLayoutDirection) {
            childSize = child.getLayoutWidth();
            if (direction) {
                borderPos = mLeftPos;
            } else {
                borderPos = this.getContentWidth() - mLeftPos;
            }
        } else {
            childSize = child.getLayoutHeight();
            if (direction) {
                borderPos = mLeftPos;
            } else {
                borderPos = this.getContentHeight() - mLeftPos;
            }
        }
        if(childSize ==0){
            return;
        }

        // index counts whole children between the content start and the border, and offset is the
        // remainder into the next one. Example, direction true, mLeftPos 0, child 320, position
        // -250: offset 250; since 70 < 80 (a quarter) it scrolls 70 with direction false to -320.
        // At position -100, offset 100 gives 220 >= 80, so it scrolls back 100 to 0.
        int index = (borderPos - contentPos) / childSize;
        int offset = (borderPos - contentPos) - index * childSize;
        int prefDistance;
        boolean prefScrollDirection;
        // 根据每个方向上的偏移量大小决定其弹回的动画方向
        if (direction) {
            if ((childSize - offset) >= (childSize >> 2)) {
                prefDistance = offset;
                prefScrollDirection = true;
            } else {
                prefDistance = childSize - offset;
                prefScrollDirection = false;
            }
        } else {
            if (offset >= (childSize >> 2)) {
                prefDistance = childSize - offset;
                prefScrollDirection = false;
            } else {

                prefDistance = offset;
                prefScrollDirection = true;
            }
        }
        // A zero distance means the content is already aligned, so no animation starts.
        if (prefDistance > 0) {
            scroll(prefDistance, SCROLL_STEP_SIZE, prefScrollDirection);
        }
    }

    /**
     * 在组件飞滚一部分后，使图片向左侧或右侧最近对齐滑动框边界
     * @param direction 飞滚的方向
     */
    private void AlignFlickWithChild(boolean direction) {
        if (mContentContainer == null || mContentContainer.countComponents() < 1) {
            return;
        }
        Component child = mContentContainer.getComponent(0);
        int contentPos = mScrollPosition;
        int childSize;
        int prefDistance;
        int borderPos; // 滑动框边界位置，右贴齐则为边框尺寸，左贴齐则为左边框位置
        if (mLayoutDirection) {
            childSize = child.getLayoutWidth();
            // The move starts as one full page and is then trimmed or extended by the offset from
            // the nearest child edge.
            prefDistance = getContentWidth();
            if (direction) {
                borderPos = 0;
            } else {
                borderPos = this.getContentWidth();
            }
        } else {
            childSize = child.getLayoutHeight();
            prefDistance = getContentHeight();
            if (direction) {
                borderPos = 0;
            } else {
                borderPos = this.getContentHeight();
            }
        }
        if(childSize ==0){
            return ;
        }

        // Example, horizontal, direction true, slider and child 320, mLeftPos 0, position -330:
        // index 1, offset 10; 10 < 80, so the distance becomes 330 and the content animates
        // forward to 0.
        int index = (borderPos - contentPos) / childSize;// 表示离边框最近的子控件
        int offset = (borderPos - contentPos) - index * childSize;// 离边框最近的子控件占位空间的偏移量
        // 根据每个方向上的移动情况，所需的移动量
        if (direction) { // 偏右
            if (offset < (childSize >> 2)) {
                prefDistance += offset - mLeftPos;
            } else {
                prefDistance -= childSize - offset + mLeftPos;
            }
        } else {// 偏左
            if ((childSize - offset) < (childSize >> 2)) {
                prefDistance += childSize - offset - mLeftPos;
            } else {
                prefDistance -= mLeftPos + offset;
            }
        }
        if (prefDistance > 0) {
            // A flick uses the larger flick step and keeps the flick's own direction.
            scroll(prefDistance,FLICK_STEP_SIZE, direction);
        }
    }
    
    /**
     * 以翻动一部分的方式在尽头自动切换循环一段
     * @param direction 滚动方向
     */
    public void scrollToDirection(boolean direction){
        int prefDistance;
        int childNums = mContentContainer.countComponents();
        // With one or no children, or while an animation runs, nothing happens.
        if(childNums <= 1 || mIsScrolling){
            return;
        }else{
            int sliderSize = mLayoutDirection ? getContentWidth() : getContentHeight();
            // Example with 3 children and direction true: at curCircle 2 scrollDirection becomes
            // -1 and one page scrolls with the position rising toward child 1; at curCircle 0 it
            // becomes 1, the direction flips, and the scroll moves toward child 1 the other way,
            // so repeated calls bounce between the ends.
            if (!direction) {
                if (curCircle == childNums - 1) {
                    scrollDirection = 1;// 此值为1时正序，为-1时为逆序
                } else if (curCircle == 0) {
                    scrollDirection = -1;
                }
            } else if (direction) {
                if (curCircle == childNums - 1) {
                    scrollDirection = -1;
                } else if (curCircle == 0) {
                    scrollDirection = 1;
                }
            }
            prefDistance = sliderSize;
            if (scrollDirection == 1) {
                if (direction) {
                    direction = false;
                } else {
                    direction = true;
                }
            }
            scroll(prefDistance,FLICK_STEP_SIZE, direction);
        }
    }
    
    /**
     * 获取当前的控件
     * 
     * @return 当前的子控件，无子控件时为null
     */
    public Object getCurChild() {
        Object object = null;
        int childNums = mContentContainer.countComponents();
        if (childNums > 0) {
            // curCircle is the index computed by findCenterChild from the container offset.
            object = mContentContainer.getComponent(curCircle);
        }
        return object;
    }
    
    /**
     * 使某个控件平滑滚动到滑动框中
     * 其下标存在curCircle左侧或右侧时，取其距离最近的边界的情况
     * @param component
     *            欲前往的控件
     */
    public void scrollToChild(Component component) {
        if (component == null) {
            return;
        }
        // Only direct children of the content container can be targets.
        if (component.getParent() != mContentContainer) {
            return;
        }

        int childIndex = mContentContainer.getComponentIndex(component);
        int contentPos = mScrollPosition;
        int sliderSize;
        int childSize;
        if (mLayoutDirection) {
            sliderSize = getContentWidth();
            childSize = component.getLayoutWidth();
        } else {
            sliderSize = getContentHeight();
            childSize = component.getLayoutHeight();
        }

        // The child's leading edge is derived from its index, so all children must share this
        // child's size.
        int childPos = contentPos + childIndex * childSize;

        // 判断离左右哪个边界最近，决定前往左边界或右边界
        int offLT = childPos - 0; // 当前离左侧边界的距离
        int absOffLT = (offLT > 0 ? offLT : -offLT);
        int offRB = ((sliderSize) - (childPos + childSize)); // 当前距离右侧边界的距离
        int absOffRB = (offRB > 0 ? offRB : -offRB);

        int prefDistance;
        boolean forward;
        // The nearer border wins, and a tie goes to the far border. Example, slider and child 320,
        // position 0, index 2: childPos 640, both distances are 640, and the far border is chosen
        // with forward false, so the position falls.
        if (absOffRB <= absOffLT) {
            prefDistance = absOffRB;
            forward = (offRB > 0);
        } else {
            prefDistance = absOffLT;
            forward = (offLT < 0);
        }
        if (prefDistance > 0) {// 为0表示该控件已在滑动框内，无需实现前往功能
            // For a non-adjacent target, one immediate step jumps by all but one child. In the
            // example above it jumps 320 to -320, then animates the last 320 to -640.
            if (Math.abs(childIndex - curCircle) != 1) {// 不是临近控件时先直接移动到目标的相邻位置
                mScrollDistance = prefDistance - childSize;
                mScrollStepSize = mScrollDistance;
                mScrollDirection = forward;
                // Refreshes the container position and curCircle after the jump, so the animated
                // part starts from the new place.
                if (step()) {
                    updatePosition();//这里更新图片位置和底端点位置
                }
            }
            scroll(childSize,FLICK_STEP_SIZE, forward);
        }
    }

    /**
     * 以动画方式滚动内容一段，多为左右滑屏一页
     * 
     * @param prefDistance
     *            想移动的距离
     * @param stepSize
     *            滚动的步进值
     * @param direction
     *            滚动方向
     */
    private void scroll(int prefDistance, int stepSize, boolean direction) {
        mScrollDirection = direction;
        mScrollStepSize = stepSize;
        // A zero or negative distance stops any animation flag and leaves the position alone.
        if (prefDistance > 0) {
            int scrollFrames = calculateFrames(prefDistance, mScrollStepSize);
            if (scrollFrames > 0) {
                mIsScrolling = true;
                mScrollDistance = prefDistance;// 待实际滑动的距离
                // The frame count is the distance divided by the step, rounded up; step() consumes
                // the distance frame by frame.
                submit(ANIMATION_PERIOD, scrollFrames);
            }
        } else {
            mIsScrolling = false;// 不执行动画
            mScrollDistance = 0;
        }
    }

    /**
     * 计算本次滑屏的实际距离，
     * 保证不越界
     * 
     * @param prefDistance
     *            想要滚动的距离
     * @return 实际滚动距离
     */
    private int calculateScrollDistance(int prefDistance) {
        int contentLeftPosition = mScrollPosition;
        int maxDistance;

        if (mScrollDirection) {
            // 向上滚动
            maxDistance = -contentLeftPosition;
        } else {
            // 向下滚动
            maxDistance = mContentContainer.getLayoutWidth() + contentLeftPosition;
            maxDistance -= getContentWidth();
        }
        if (maxDistance <= 0) {
            maxDistance = 0;
        }
        maxDistance = (maxDistance > prefDistance ? prefDistance : maxDistance);//保证本次的实际滚动不越界
        return mLeftPos+maxDistance; //加入被滑动的子控件与滑动框边界保持一定合理距离的量值
    }

    /**
     * 根据距离和步长，计算出共要进行的帧数
     * 
     * @param distance
     *            距离
     * @param step
     *            步长
     * @return 帧数
     */
    private int calculateFrames(int distance, int step) {
        int frames = 0;
        if (step > 0) {
            // This is ceiling division: distance 330 with step 48 gives 6 plus 1 for the
            // remainder, so 7 frames. A step of 0 or less gives 0 frames.
            frames = distance / step;
            if ((distance - frames * step) > 0) {
                frames++;
            }
        }
        return frames;
    }

    /** 获取是否正在滚动的状态信息 */
    @Override
    public boolean isRunning() {
        return mIsScrolling;
    }

    /**
     * 执行一帧动画，实际移动一个步长距离
     */
    @Override
    public boolean step() {
        if ((mContentContainer == null) || (mContentContainer.countComponents() < 1)) {
            return false;
        }
        boolean changed = false;
        int newPos;// 将要显示的位置
        int realScrollDistance;
        int minLeftPosition;
        if (mLayoutDirection) {
            // This is the lowest allowed position. Example: slider 320, three children of 320
            // (container 960), mLeftPos 0 gives -640.
            minLeftPosition = this.getContentWidth() - mContentContainer.getLayoutWidth() - mLeftPos;
        } else {
            minLeftPosition = this.getContentHeight() - mContentContainer.getLayoutHeight() - mLeftPos;
        }
        // Content that fits inside the slider never scrolls.
        if (minLeftPosition >= 0) {//内容未超出滑动框，则无需滚动
            return false;
        }
        int contentLeftPosition = mScrollPosition;
        // Each call moves at most one step, and the last frame takes only the remainder.
        realScrollDistance = mScrollDistance >= mScrollStepSize ? mScrollStepSize : mScrollDistance;

        if (realScrollDistance == 0) {
            return false;
        }
        newPos = contentLeftPosition;
        if (mScrollDirection) {
            newPos += realScrollDistance;
        } else {
            newPos -= realScrollDistance;
        }
        // 滑到边界时，使其fix到边界
        if (newPos >= mLeftPos) {
            newPos = mLeftPos;
        } else if (newPos < minLeftPosition) {
            newPos = minLeftPosition;
        }

        if (newPos != contentLeftPosition) {
            mScrollPosition = newPos;
            changed = true;
        }
        // The remaining distance drops by the requested amount even when clamping cut the move
        // short, so a clamped animation still runs out and ends.
        mScrollDistance -= realScrollDistance;
        if (mScrollDistance == 0) {// 停止当前滚屏动作
            mIsScrolling = false;
        }
        return changed;
    }

    /**
     * 修正实际的坐标
     */
    @Override
    public void invalidate() {
        // The removal offset is applied, the new position is reported with no child ID, and the
        // container is moved before the base invalidates.
        if (realScrollPosition != 0) {
            mScrollPosition += realScrollPosition;
            ((CWebSlider) this.getDocument()).setPosAndIndex(mScrollPosition,null);
            realScrollPosition = 0;
            updatePosition();
        }
        super.invalidate();
    }

    /**
     * 删除控件
     */
    @Override
    public boolean remove(Component cmp) {
        // Sizes are read before the component leaves its parent.
        int tmpW = cmp.getLayoutWidth();
        int tmpH = cmp.getLayoutHeight();
        if (mContentContainer == null || mContentContainer.countComponents() < 1) {
            return super.remove(cmp);
        }

        int index = mContentContainer.getComponentIndex(cmp);
        // Removing a child before the current one pulls the later children back by one size, so
        // the position grows by that size to keep the current child in view. Example: current
        // child 2 at -640, removing child 0 of width 320 gives -320.
        if (index >= 0 && index < curCircle) {// 修改位置
            if (mLayoutDirection) {
                realScrollPosition += tmpW;
            } else {
                realScrollPosition += tmpH;
            }
            // 在invalidate中更新位置
        }
        // Components outside the container, such as the container itself, fall back to the base
        // removal.
        boolean result = mContentContainer.remove(cmp);
        if (!result) {
            result = super.remove(cmp);
        }
        return result;
    }
    
    /**
     * 每次圆点滚动后，更新坐标和图片index信息
     */
    private void updatePosAndIndex() {
        // A child ID is reported only when the centred index changes; otherwise only the position
        // is sent, with null.
        if (curCircle != lastCircle) {
            lastCircle = curCircle;
            Component curchild = (Component) getCurChild();
            ((CWebSlider) this.getDocument()).setPosAndIndex(mScrollPosition,curchild.getDocument().getID());
        }else{
            ((CWebSlider) this.getDocument()).setPosAndIndex(mScrollPosition,null);
        }
    }
    
    /**
     * 初始化动画的起始值
     */
    private void initLeftPos(){
        if (mContentContainer == null || mContentContainer.countComponents() <= 0) {
            return;
        }
        int sliderSize;
        int	childSize;
        if (mLayoutDirection) {
            sliderSize = getContentWidth();
            childSize= mContentContainer.getComponent(0).getLayoutWidth();
        }else{
            sliderSize = getContentHeight();
            childSize= mContentContainer.getComponent(0).getLayoutHeight();
        }
        // The inset centres one child in the slider. Example: slider 360 and child 300 give 30.
        mLeftPos = (sliderSize - childSize) >> 1;
        // When three or more children fit in the slider, the content starts flush with no inset.
        if (childSize > 0 && (sliderSize / childSize) >= 3)
        {
            mLeftPos = 0;
        }
        // A position the node kept for a re-created display stays; a new slider starts at 0.
        if (mLeftPos != 0 && mScrollPosition == 0) {
            mScrollPosition = mLeftPos;
        }
    }

    /** 滚屏动画完成，重置滚动状态 */
    @Override
    public void onComplete() {
        // Also clears the step and distance, so a later step() call without a new scroll returns
        // false.
        mIsScrolling = false;
        mScrollStepSize = 0;
        mScrollDistance = 0;
    }

    /**
     * 绘制前确定好内容区域的位置，超出区域位置的地方，由子控件自动截取
     */
    @Override
    public void paint(Canvas g) {
        // Runs once, on first paint, so mLeftPos and the start position are set only once.
        if(!initLeftPos ) {
            initLeftPos();
            initLeftPos = true;
        }
        updatePosition();
        super.paint(g);
    }
    
    /**
     * 更新滑动图片的位置， 更新滑动图片中圆点的索引
     */
    public void updatePosition() {
        boolean reset = false;
        if ((mContentContainer != null) && (mContentContainer.countComponents() > 0)) {
            if (mLayoutDirection) {
                // 水平
                int oldPos = mContentContainer.getLayoutX();
                // The container is moved, and curCircle recomputed, only when the position
                // actually differs.
                if (oldPos != mScrollPosition) {
                    mContentContainer.setLayoutX(mScrollPosition);
                    reset = true;
                    findCenterChild();
                }
            } else {
                // 垂直
                int oldPos = mContentContainer.getLayoutY();
                if (oldPos != mScrollPosition) {
                    mContentContainer.setLayoutY(mScrollPosition);
                    reset = true;
                    findCenterChild();
                }
            }
            if (reset) {
                // 位置改变后重新校验子控件的真实位置
                mContentContainer.checkRealPosition(mScreen.getPosition());
            }
            // The position is reported on every call, and a child ID only when the index changed.
            updatePosAndIndex();
        }
    }

    /**
     * 标记正在Center的子元素，用滑动框中点与容器偏移量之差除以子控件尺寸得到下标
     */
    private void findCenterChild() {
        int sliderSize;//滑动框尺寸
        int contentOffset;//容器偏移量
        int childSize;//子控件尺寸
        if (mLayoutDirection) {
            // 水平
            sliderSize = getContentWidth();
            contentOffset = mContentContainer.getLayoutX();
            childSize = this.mContentContainer.getComponent(0).getLayoutWidth();
        } else {
            // 垂直
            sliderSize = getContentHeight();
            contentOffset = mContentContainer.getLayoutY();
            childSize = this.mContentContainer.getComponent(0).getLayoutHeight();
        }
        // The index is the child under the slider's midpoint: slider 320, offset -640 and child
        // 320 give (160 + 640) / 320 = 2. The first child's size is the divisor; while it is zero
        // the index is kept.
        if (childSize == 0) {
            return;
        }
        // The index comes from the slider midpoint.
        curCircle = ((sliderSize >> 1) - contentOffset) / childSize;
        // When the slider is wider than a child and the computed page would start before 0, the
        // index moves up one. Example: slider 400, child 300, offset -50: (200+50)/300 = 0, then
        // 0*400-50 < 0 gives 1.
        if( sliderSize > childSize && curCircle * sliderSize + contentOffset < 0 ) {
            curCircle = curCircle +1;
        }
    }
    

    @Override
    public void setRealVisible(boolean visible) {
        super.setRealVisible(visible);
        // The node is told each time the display becomes visible.
        if (visible) {
            mDocument.onShow();
        }
    }
    
    /**
     * 画封面底端的圆点条，0:不显示 1：显示底条(内嵌) 其他：只显示圆点
     */
    @Override
    public void onDrawBox(Canvas g) {
        
        // NAVI_NONE draws nothing, NAVI_INSET draws the bar and shifts the dots by 2, and any
        // other value draws only the dots.
        if(mShowNavigationBar == SliderDOM.NAVI_NONE){//不显示
            return;
        }
        
        boolean shaded = false;
        if( mShowNavigationBar == SliderDOM.NAVI_INSET ){//显示
            shaded = true;
        }
        
        if (mContentContainer != null) {
            int childNum = mContentContainer.countComponents();
            if (childNum <= 1) {
                //只有一张图片时不显示导航栏
                return;
            }

            //确定导航条起始位置Y
            int navPos ;
            int sliderBoxSize;//滑动框尺寸
            int childGap = mDefNavCircleOffset;// 相邻圆点间的间隔
            if (mLayoutDirection) {
                //水平
                sliderBoxSize = this.getLayoutWidth();
                if (shaded) {
                    // In inset mode the dots sit 15 above the content bottom; otherwise they sit
                    // in the middle of the bottom padding, below the border, padding and content.
                    navPos = getContentHeight() - mDefNavToBorder;
                } else {
                    navPos = mStyle.border_top_width + mStyle.padding_top + getContentHeight() + (mStyle.padding_bottom >> 1);
                }
            } else {
                //垂直
                sliderBoxSize = this.getLayoutHeight();
                if (shaded) {
                    navPos = getContentWidth() - mDefNavToBorder;
                } else {
                    navPos = mStyle.border_left_width + mStyle.padding_left + getContentWidth() + (mStyle.padding_right >> 1);
                }
            }
            // Nothing is drawn when there is less room than one dot radius.
            if (navPos < mDefNavRadius) {
                // 最小可用屏幕区域
                return;
            }

            int startX ;
            int circleNum = 0;
            circleNum = mContentContainer.countComponents();
            // The dots are centred with 20 between them. Example: width 320 and 5 dots give
            // (320-80)/2 = 120, so the dots are at 120, 140, 160, 180 and 200.
            startX = sliderBoxSize - (circleNum - 1) * childGap;   //circleNum:圆点个数，居中排列
            if (startX <= 0) {
                // 最小可用区域
                return;
            }
            startX = startX >> 1;//起始画圆点坐标
            
            /*--------------------------------画出底部的长条----------------------------------------*/
            Rect rect = null;
            Paint paint = this.getPaint();
            paint.setColor(0x33ffffff);
            
            if (mLayoutDirection) {
                //水平
                int inset = mStyle.border_left_width + mStyle.padding_left;
                // Android Rect takes left, top, right and bottom, so the last two values are edge
                // coordinates, not sizes.
                rect = new Rect(inset, navPos - mDefNavRadius - 1, this.getContentWidth() - 2*inset, this.getContentHeight());
            } else {
                //垂直
                int inset = mStyle.border_top_width + mStyle.padding_top;
                rect = new Rect(navPos - mDefNavRadius - 1, inset, this.getContentWidth(), this.getContentHeight() - 2 * inset);
            }
            if (mShowNavigationBar == SliderDOM.NAVI_INSET) {
                g.drawRect(rect, paint);
            }
             
            /*-------------------------------画出圆点--------------------------------------*/
            int shadeOffset = 0;//圆点的偏移
            if (shaded) {
                shadeOffset = 2;
            }
            for (int i = 0; i < circleNum; i++) {
                // The dot whose index equals curCircle gets the highlight colour.
                if (i == curCircle) {
                    paint.setColor(0xffff7f00);// 当前圆点
                } else {
                    paint.setColor(0xfff3f3f3);// 其他圆点
                }
                int x,y;
                if (mLayoutDirection) {
                    //水平
                    x = startX;
                    y = navPos +shadeOffset;
                } else {
                    //垂直
                    x = navPos +shadeOffset;
                    y=startX;
                }
                g.drawCircle(x, y,mDefNavRadius, paint);//圆点
                startX += childGap;
            }
        
            // Ends with the paint colour set to opaque white.
            paint.setColor(0xffffffff);
            
        }
    }
}
