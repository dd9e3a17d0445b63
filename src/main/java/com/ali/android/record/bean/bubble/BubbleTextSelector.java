/*
 * Drives the text-bubble editor. A horizontal RecyclerView lists six bubble styles, and picking
 * one or restoring a saved BubbleState places a BubbleView inside the sticker container, where
 * tap, pinch and rotate gestures move it. Text and the chosen style live in one BubbleRenderer,
 * and each change reaches the view by handing it that renderer again so it renders a new bitmap.
 * The covers and the delete button show while the bubble has text or forceVisible is set, and
 * hiding them clears the list selection.
 */
package com.ali.android.record.bean.bubble;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ali.android.R;
import com.ali.android.record.manager.RotateGestureDetector;
import com.ali.android.record.ui.widget.StickerContainer;
import com.calbenor.base.util.ScreenUtils;

import java.util.ArrayList;

public class BubbleTextSelector {

    /**
     * Callback to the host: onBubbleBgChanged receives the picked style, and deleteBubble fires
     * after the delete button has cleared the bubble.
     */
    public interface OnBubbleBgChangedListener {
        void onBubbleBgChanged(BubbleItem bubble);

        void deleteBubble();
    }

    private Context context;
    private BubbleAdapter adapter;
    private ArrayList<BubbleItem> bubbleList;
    /**
     * Single renderer shared by all styles; it keeps the current bubble and text, and the view
     * only shows what this renders.
     */
    private BubbleRenderer bubbleCache;
    /**
     * Created on the first showBubble or selectBubble call and reused after that; null until then.
     */
    private BubbleView bubbleView;

    //定制bubble的显示属性
    private boolean forceVisible = false;

    private StickerContainer stickerContainer;

    private RecyclerView recyclerView;
    private View coverTop;
    private View coverBottom;
    private ViewGroup container;
    private BubbleGestureListener gestureListener;
    private BubbleScaleListener scaleListener;
    private BubbleRotateListener rotateListener;
    private ImageView deleteButton;
    /**
     * A 16dp gap in pixels, trimmed off the right of the available area and used to pull the
     * delete button up and left of the bubble's corner.
     */
    private float offset;
    /**
     * collapseCovers is the only place that assigns these, and it sets both to zero.
     */
    private int coverTopHeight, coverBottomHeight;

    private OnBubbleBgChangedListener bubbleBgListener;

    public BubbleTextSelector(Context context, RecyclerView recyclerView, ViewGroup container) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.container = container;
        // Converted once here: at a density of 3 this is 48 pixels.
        offset = ScreenUtils.dpToPx(16.0F);
        adapter = new BubbleAdapter();
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false));

        stickerContainer = (StickerContainer) container.findViewById(R.id.paster_view);

        Draggable draggable = new Draggable() {
            @Override
            public boolean canDrag() {
                return true;
            }
        };

        // bubbleView is still null at this point, so the three listeners start without a view.
        // showBubble and selectBubble hand them the real one with setView when the view is first
        // attached. The Runnable sends the current style to the host listener.
        gestureListener = new BubbleGestureListener(bubbleView, new Runnable() {
            @Override
            public void run() {
                if (bubbleBgListener != null && bubbleCache != null) {
                    bubbleBgListener.onBubbleBgChanged((BubbleItem)bubbleCache.getBubble());
                }
            }
        });
        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(context, gestureListener);
        // With long press off, a press held still is never reported to gestureListener as a long
        // press.
        gestureDetector.setIsLongpressEnabled(false);

        scaleListener = new BubbleScaleListener(bubbleView);
        // This Draggable always answers true, so it never blocks scaling or rotating.
        scaleListener.setDraggable(draggable);
        ScaleGestureDetector scaleDetector = new ScaleGestureDetector(context, scaleListener);

        rotateListener = new BubbleRotateListener(bubbleView);
        rotateListener.setDraggable(draggable);
        RotateGestureDetector rotateDetector = new RotateGestureDetector(context, rotateListener);

        stickerContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every event goes to all three detectors, so one pinch can scale and rotate at
                // once. Returning true keeps the container as the receiver of the rest of the
                // gesture.
                gestureDetector.onTouchEvent(event);
                scaleDetector.onTouchEvent(event);
                rotateDetector.onTouchEvent(event);
                return true;
            }
        });

        coverTop = container.findViewById(R.id.cover_top);
        coverBottom = container.findViewById(R.id.cover_bottom);

        deleteButton = (ImageView) container.findViewById(R.id.ugc_cover_bubble_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: forceVisible must be false before setCoversVisible(false), or the
                // covers would stay up. The empty text also resets the view's transform when the
                // view exists.
                setBubbleText("");
                setForceVisible(false);
                setCoversVisible(false);
                adapter.deselectAll();
                if (bubbleBgListener != null) {
                    bubbleBgListener.deleteBubble();
                }
            }
        });

        // This runs before initBubbles, so deselectAll finds bubbleList null and skips the list.
        setCoversVisible(false);

        initBubbles();
    }

    //折叠掉上下区域
    public void collapseCovers(int height) {
        // Both covers shrink to height 0 at full width, and the stored heights follow, so later
        // available rects reach the container's top and bottom edges.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)coverTop.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = 0;
        coverTop.setLayoutParams(lp);
        lp = (RelativeLayout.LayoutParams)coverBottom.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = 0;
        coverBottom.setLayoutParams(lp);

        coverTopHeight = lp.height;
        coverBottomHeight = lp.height;
    }

    public View getStickerContainer() {
        return stickerContainer;
    }

    private void initBubbles() {
        // The fixed order of the six styles is the order shown in the list and the order
        // showBubble searches.
        bubbleList = new ArrayList<>(6);
        bubbleList.add(new Bubble1Style());
        bubbleList.add(new Bubble2Style());
        bubbleList.add(new Bubble3Style());
        bubbleList.add(new Bubble4Style());
        bubbleList.add(new BubbleStyleFive());
        bubbleList.add(new Bubble6Style());

        adapter.notifyDataSetChanged();

        bubbleCache = new BubbleRenderer(context);
    }

    public BubbleRenderer getBubbleCache() {
        return bubbleCache;
    }

    public void setBubbleBgListener(OnBubbleBgChangedListener l) {
        bubbleBgListener = l;
    }

    public void showBubble(BubbleState state, int width, int height) {
        // Restores a saved bubble; a null state or a null or empty text shows nothing and changes
        // nothing.
        if (state != null && state.bubbleText != null && state.bubbleText.length() > 0) {
            //根据id找到对应的气泡，找不到则不显示
            BubbleItem matched = null;
            for (BubbleItem bubble : bubbleList) {
                if (bubble.getId() == state.bubbleImg) {
                    matched = bubble;
                    break;
                }
            }
            // If no style has the saved id, return before touching the view or the covers.
            if (matched == null) {
                return;
            }
            bubbleCache.setBubble(matched);

            if (bubbleView == null) {
                bubbleView = new BubbleView(context);
            }
            if (bubbleView.getParent() == null) {
                stickerContainer.addView(bubbleView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                gestureListener.setView(bubbleView);
                scaleListener.setView(bubbleView);
                rotateListener.setView(bubbleView);
            }
            // A size of zero or less means the container's current size is used, which is itself
            // zero before the container is laid out.
            if (width <= 0) {
                width = stickerContainer.getWidth();
            }
            if (height <= 0) {
                height = stickerContainer.getHeight();
            }
            // Example: width 1080, height 1920, offset 48 and zero cover heights give an available
            // area from (0,0) to (1032,1920).
            bubbleView.setAvailableRect(0, coverTopHeight, width - offset, height - coverBottomHeight);
            bubbleView.setBubbleCache(bubbleCache);
            // Text is set before the saved transform is applied, because setBubbleText resets the
            // transform when the text changes and would otherwise wipe the restored position.
            setBubbleText(state.bubbleText);

            bubbleView.setRotation(state.rotate);
            bubbleView.setTranslationX(state.offsetx);
            bubbleView.setTranslationY(state.offsety);
            bubbleView.setScaleX(state.scale);
            bubbleView.setScaleY(state.scale);

            // After each layout the top-right corner (width, 0) is mapped through the view's
            // rotation and scale, shifted into container coordinates and moved offset up and left.
            // For example, a corner landing at (700, 300) with offset 48 puts the button's margins
            // at (652, 252).
            bubbleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    float[] src = new float[] {bubbleView.getWidth(), 0};
                    Matrix matrix = bubbleView.getMatrix();
                    matrix.mapPoints(src);
                    int deleteLeft = (int)(src[0] + bubbleView.getLeft() - offset);
                    int deleteTop = (int)(src[1] + bubbleView.getTop() - offset);
                    setDeleteButtonPosition(deleteLeft, deleteTop);
                }
            });

            setCoversVisible(true);

            // Marks only the restored style as selected in the list.
            adapter.selectItem(matched);
        }
    }
    /**
     * Dereferences bubbleView without a check, so it must only run once the view exists; the
     * callers in this class ensure that.
     */
    public void resetTransform() {
        bubbleView.setTranslationY(0.0f);
        bubbleView.setTranslationX(0.0f);
        bubbleView.setScaleY(1.0f);
        bubbleView.setScaleX(1.0f);
        bubbleView.setRotation(0.0f);
    }

    public BubbleView getBubbleView() {
        return bubbleView;
    }

    private class BubbleHolder extends RecyclerView.ViewHolder {

        private ImageView bgImage;
        private View selectView;
        private BubbleItem bubble;

        BubbleHolder(View itemView) {
            super(itemView);
            bgImage = (ImageView) itemView.findViewById(R.id.bgImg);
            selectView = itemView.findViewById(R.id.mSelectView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the bubble stored by the last bind, so a recycled holder selects the
                    // style it currently shows.
                    selectBubble(bubble);
                }
            });
        }

        void bind(BubbleItem bubble) {
            bgImage.setImageResource(bubble.getImageRes());
            this.bubble = bubble;

            // Selection state lives on the BubbleItem, not the holder, so it survives view
            // recycling.
            setSelectedState(bubble.isSelected());
        }

        void setSelectedState(boolean b) {
            selectView.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private class BubbleAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return bubbleList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            bindHolder((BubbleHolder) holder, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createHolder(viewGroup, i);
        }

        public BubbleHolder createHolder(ViewGroup parent, int i) {
            return new BubbleHolder(LayoutInflater.from(context).inflate(R.layout.ugc_item_bubble_bg, parent, false));
        }

        public void bindHolder(BubbleHolder holder, int i) {
            holder.bind(bubbleList.get(i));
        }

        /**
         * Single selection: every item is cleared, then only this one is set, and the whole list
         * is redrawn.
         */
        public void selectItem(BubbleItem bubble) {
            deselectAll();
            bubble.setSelected(true);
            this.notifyDataSetChanged();
        }

        public void deselectAll() {
            if (bubbleList != null) {
                for (BubbleItem bubble : bubbleList) {
                    bubble.setSelected(false);
                }
                this.notifyDataSetChanged();
            }
        }
    }

    private void selectBubble(BubbleItem bubble) {
        // Without text, the host listener is told about the pick; with text already present it is
        // not called here.
        String text = getBubbleCache().getText();
        if (text == null || text.length() == 0) {
            if (bubbleBgListener != null) {
                bubbleBgListener.onBubbleBgChanged(bubble);
            }
        }

        if (bubbleView == null) {
            bubbleView = new BubbleView(context);
            // Same delete-button placement as in showBubble; here it is registered once, when the
            // view is first created.
            bubbleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    float[] src = new float[] {bubbleView.getWidth(), 0};
                    Matrix matrix = bubbleView.getMatrix();
                    matrix.mapPoints(src);
                    int deleteLeft = (int)(src[0] + bubbleView.getLeft() - offset);
                    int deleteTop = (int)(src[1] + bubbleView.getTop() - offset);
                    setDeleteButtonPosition(deleteLeft, deleteTop);
                }
            });
            int width = stickerContainer.getWidth();
            int height = stickerContainer.getHeight();
            // Uses the container's current size, since no dimensions are passed in as they are to
            // showBubble.
            bubbleView.setAvailableRect(0, coverTopHeight, width - offset, height - coverBottomHeight);
        }

        // Switching to a different style, or picking one when none was set, resets position, scale
        // and rotation; picking the same style again keeps them.
        if (getBubbleCache().getBubble() == null ||
            bubble.getId() != getBubbleCache().getBubble().getId()) {
            //如果改变bubble类型，重置位移、缩放以及rotate
            resetTransform();
        }

        bubbleCache.setBubble(bubble);
        if (bubbleView.getParent() == null) {
            stickerContainer.addView(bubbleView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            gestureListener.setView(bubbleView);
            scaleListener.setView(bubbleView);
            rotateListener.setView(bubbleView);
        }
        // With no text, forceVisible is turned on so the empty bubble is still drawn and the
        // covers show; once text exists, the covers follow the text instead.
        setForceVisible(getBubbleText() == null || getBubbleText().length() == 0);
        setCoversVisible(getBubbleText() != null && getBubbleText().length() != 0);

        // Renders again with the new style; this must come after setBubble and the forceVisible
        // setting so the renderer has both.
        bubbleView.setBubbleCache(bubbleCache);
        adapter.selectItem(bubble);
    }

    public void setBubbleText(String text) {
        // A changed non-null text resets the transform; passing the same text, or null, keeps the
        // current position.
        if (bubbleView != null && text != null && !text.equals(getBubbleText())) {
            resetTransform();
        }

        bubbleCache.setText(text);

        if (bubbleView != null) {
            bubbleView.setBubbleCache(bubbleCache);
        }
        // The covers follow the text unless forceVisible holds them up.
        setCoversVisible(text != null && text.length() != 0);
    }

    public void setForceVisible(boolean force) {
        forceVisible = force;
        // Passed on to the renderer so that an empty-text bubble can be drawn while this is true.
        getBubbleCache().setAllowEmpty(forceVisible);
    }

    public void setCoversVisible(boolean visible) {
        if (visible || forceVisible) {
            coverTop.setVisibility(View.VISIBLE);
            coverBottom.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            coverTop.setVisibility(View.INVISIBLE);
            coverBottom.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
            // Hiding also clears the list selection, so no style looks picked while the bubble is
            // gone.
            adapter.deselectAll();
        }
    }

    /**
     * The margins act as a position because the button's layout params are cast to
     * RelativeLayout.LayoutParams; that cast fails for any other parent.
     */
    public void setDeleteButtonPosition(int x, int y) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)deleteButton.getLayoutParams();
        lp.leftMargin = x;
        lp.topMargin = y;
        deleteButton.setLayoutParams(lp);
    }

    public String getBubbleText() {
        return getBubbleCache().getText();
    }
}
