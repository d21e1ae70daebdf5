/*
 * Image view dragged by raw screen touch position, moved with layout on each move while a listener
 * is notified. With a zoom rate other than 1, a press repositions the view through Utility with
 * factor 2, saves the background bounds, and spreads the background and registered views outward
 * from the press centre by the rate. Release or cancel restores those bounds and pulls the views
 * and itself back in by the same rate.
 */
package com.velvarex.bakuchomeasure.util;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DraggableView extends AppCompatImageView{
	private View bgView;

	/**
	 * Raw screen position of the previous event; raw coordinates don't shift when the view itself
	 * moves.
	 */
	private int offsetX;
	private int offsetY;
	private int currentX;
	private int currentY;
	/**
	 * View centre at press, the fixed point for both spreading and restoring.
	 */
	private int startCenterX;
	private int startCenterY;
	/**
	 * Background bounds saved at press and restored at release.
	 */
	private int bgl;
	private int bgt;
	private int bgr;
	private int bgb;
	private int zoom = 1;


	private ViewDraglListener vdListener = null;

	private OnTouchListener listener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int x = (int) event.getRawX();
			int y = (int) event.getRawY();
			switch(event.getAction()){
			case MotionEvent.ACTION_MOVE :
				// Delta from the last event: last x 300 and new x 320 give dx -20, so the left
				// edge grows by 20.
				final int dx = offsetX - x;
				final int dy = offsetY - y;
				
				currentX = v.getLeft() - dx;
				currentY = v.getTop() - dy;
				v.layout(currentX, currentY, currentX + v.getWidth(), currentY + v.getHeight());
				offsetX = x;
				offsetY = y;
				if(vdListener != null) vdListener.onDrag();
				break;
			case MotionEvent.ACTION_DOWN :
				offsetX = x;
				offsetY = y;
				startCenterX = (v.getLeft() + v.getRight()) / 2 ;
				startCenterY = (v.getTop() + v.getBottom()) / 2 ;
				
				if(zoom != 1){
					Utility.MoveViewWithCenter(v,startCenterX,startCenterY,2f);
					
					if(bgView != null){
						bgl = bgView.getLeft();
						bgt = bgView.getTop();
						bgr = bgView.getRight();
						bgb = bgView.getBottom();
						// Example with zoom 2 and press centre x 500: a background left of 100
						// moves to (100-500)*2+500 = -300.
						Utility.MoveView(bgView
								,(bgView.getLeft() - startCenterX)* zoom + startCenterX
								,(bgView.getTop() - startCenterY) * zoom + startCenterY
								,zoom);

						
						for(View movableView:vList){
							int mCenterx = (movableView.getLeft() + movableView.getRight()) / 2 ;
							int mCenterY = (movableView.getTop() + movableView.getBottom()) /2 ;
							Utility.MoveViewWithCenter(movableView
									,((mCenterx - startCenterX) * zoom ) + startCenterX
									,((mCenterY - startCenterY) * zoom ) + startCenterY
									,1);
						}
					}
					// onTouchDown fires only when zoom is not 1, while onTouchUp below fires on
					// every release.
					if(vdListener != null) vdListener.onTouchDown();
				}
				break;
			case MotionEvent.ACTION_UP :
			case MotionEvent.ACTION_CANCEL :

				//拡大したBGをもとに戻す
				if(zoom != 1 && bgView != null){
					bgView.layout(bgl, bgt, bgr, bgb);
					Log.d("DRAGGABLE","bg_left:top:right:bottom  " + bgView.getLeft() + ":" + bgView.getTop() + ":" + bgView.getRight() +":" + bgView.getBottom());
					//次は、BGまで移動した子Viewの位置の修正
                    for(View movableView:vList){
                        int mCenterx = (movableView.getLeft() + movableView.getRight()) / 2 ;
                        int mCenterY = (movableView.getTop() + movableView.getBottom()) /2 ;
                        // Integer division truncates toward zero: at zoom 2 a centre 801 px left
                        // of the press centre returns to 400 px left.
                        Utility.MoveViewWithCenter(movableView
                                ,((mCenterx - startCenterX) / zoom ) + startCenterX
                                ,((mCenterY - startCenterY) / zoom ) + startCenterY
                                ,1);
                    }
				}
				// The view itself was enlarged on touch-down, with or without a background.
				if(zoom != 1){
                    //その後、最後に自身を移動
                    int mCenterx = (v.getLeft() + v.getRight()) / 2 ;
                    int mCenterY = (v.getTop() + v.getBottom()) /2 ;
					Utility.MoveViewWithCenter(v
							,((mCenterx - startCenterX) / zoom) + startCenterX
							,((mCenterY - startCenterY) / zoom) + startCenterY
							,0.5f);
				}

				if(vdListener != null) vdListener.onTouchUp();
				break;
			default:
				break;
			}
			// Every event is consumed, so the view keeps getting the move and up events of its
			// gesture.
			return true;
		}
	};
	
	
	
	/**
	 * Views spread and restored with the background; they move only when a background view is set.
	 */
	private ArrayList<View> vList = new ArrayList<>();
	
	public DraggableView(Context context) {
		super(context);
		this.setOnTouchListener(this.listener);
	}

	public DraggableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnTouchListener(this.listener);
	}
	
	public void setDragListener(ViewDraglListener vdl){
		vdListener = vdl;
	}

	public void setBgView(View bv){
		bgView = bv;
	}
	public void addOtherView(View ov){
		vList.add(ov);
	}
	
	/**
	 * Zero or negative rates become 1, which switches off all zoom handling.
	 */
	public void setZoomRate(int zoomRate){
		if(zoomRate <= 0 ){
			this.zoom = 1;
		}else{
			this.zoom = zoomRate;
		}
	}
	
}
