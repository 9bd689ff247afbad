/*
 * Turns raw touches on a view into gestures and reports them to a Handler by message code. Code 20
 * means two or more screen corners were pressed within 2 s, 16 a long press, 15 a burst of three
 * or more taps with the count in arg1, and 17 a strong pinch. On ACTION_DOWN a LongPressRunnable
 * is posted after longPressDelay. A still ACTION_UP within that delay cancels it and posts a
 * MultiTapChecker 30 ms later. Both runnables read and reset the shared tapCount, downTime and
 * lastTapTime fields.
 */
package ws.cysano.im.model.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ws.cysano.im.util.AppPackageUtil;
import ws.cysano.im.util.Logger;

public class EasyTouchListener implements View.OnTouchListener{
	/**
	 * At the default 0 the long-press runnable runs at once and its elapsed-time check always
	 * passes, so set this before touches arrive.
	 */
	private long longPressDelay = 0;	//指定长按的时间间隔
	private int downX,upX,downY,upY;
	private long downTime, lastTapTime = 0;
	private long height, width;
	/**
	 * Keys 1 to 4 are top-left, bottom-left, top-right and bottom-right. A key stays true until
	 * resetRegions, so isMultiTap counts every corner pressed since the last reset.
	 */
	public Map<Integer,Boolean> regionPressed = new HashMap<Integer, Boolean>();
	private LongPressRunnable longPressRunnable;
	public int tapCount = 0;	//记录用户点击次数
	private MultiTapChecker multiTapChecker;
	private Handler handler;
	private Context context;
	private long lastScaleTime = 0;
	private ScaleGestureDetector scaleDetector;
	
	public EasyTouchListener(Handler handler, long height, long width, Context context) {
		this.height = height;
		this.width = width;
		this.handler = handler;
		this.context = context;
		initScaleDetector();
		regionPressed.put(1, false);
		regionPressed.put(2, false);
		regionPressed.put(3, false);
		regionPressed.put(4, false);
	}
	
	public void setLongPressDelay(long longPressDelay) {
		this.longPressDelay = longPressDelay;
	}
	
	public void setTapCount(int tapCount) {
		this.tapCount = tapCount;
	}
	
	public void resetRegions() {
		regionPressed.put(1, false);
		regionPressed.put(2, false);
		regionPressed.put(3, false);
		regionPressed.put(4, false);		
	}
	
	/**
	 * Example: corner 1 at t=1000 makes lastTapTime 1000. Then corner 3 at t=2500 gives two
	 * corners and 1500 ≤ 2000, so the result is true and lastTapTime is cleared. Ordinary taps
	 * also write lastTapTime, which moves this reference time.
	 */
	public boolean isMultiTap() {
		int num = 0;
		
		for(Map.Entry<Integer, Boolean> e: regionPressed.entrySet()) {
			if(e.getValue())
				num = num + 1;
		}
		
		if(num>=2 && downTime - lastTapTime <= 2000) {
			lastTapTime = 0;
			return true;
		}
		lastTapTime = downTime;
		return false;		
	}
	
	public void initScaleDetector(){
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener(){
    	@Override
    	public boolean onScale(ScaleGestureDetector detector){
    		Logger.log("EasyTouchListener","scaleFactor:" + detector.getScaleFactor());
    		
    		float scaleFactor = detector.getScaleFactor();
    		
    		// super.onScale returns false, so the detector never marks an event handled and keeps
    		// accumulating. The factor therefore measures the whole pinch so far; below 0.58 or
    		// above 1.3 counts.
    		if(scaleFactor < 0.58 || scaleFactor > 1.3){
    			if (handler != null){
    				Logger.log("EasyTouchListener","onScale with " + scaleFactor);
    				long currentTime = System.currentTimeMillis();
    				// Here a qualifying pinch is reported at most once per 3000 ms.
    				if (AppPackageUtil.isCmnApp(context)) {
    					long time = currentTime - lastScaleTime;
    					if (time < 3000) {
    						Logger.log("EasyTouchListener","CMN onScale too Frequent, time duration only:" + time + ",so do not scale!");
    						return super.onScale(detector);
    					}
    					lastScaleTime = currentTime;
    				}
    				handler.sendEmptyMessage(17);
    				handler.removeCallbacks(longPressRunnable);
        			handler.removeCallbacks(multiTapChecker); 
    			}	
    		}
    		return super.onScale(detector);
    	}     	
		});
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {		
		scaleDetector.onTouchEvent(event);
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = (int)event.getRawX();
			downY = (int)event.getRawY();

			downTime = Calendar.getInstance().getTimeInMillis();
			//点击了左上角
			if(downX>0 && downX<=width/4 && downY>0 && downY<=height*1/6) {
				regionPressed.put(1, true);
				setTapCount(0);
				
				if(isMultiTap())
					handler.sendEmptyMessage(20);
				handler.removeCallbacks(longPressRunnable);
				handler.removeCallbacks(multiTapChecker);
				break;
			}
			//点击了左下角
			else if(downX>0 && downX<=width/4 && downY>height*5/6 && downY<=height) {
				regionPressed.put(2, true);
				setTapCount(0);
				
				if (isMultiTap())
					handler.sendEmptyMessage(20);
				handler.removeCallbacks(longPressRunnable);
				handler.removeCallbacks(multiTapChecker);
				break;
			}
			//点击了右上角
			else if(downX>width*3/4 && downX<=width && downY>0 && downY<=height*1/6) {
				regionPressed.put(3, true);
				setTapCount(0);
				
				if (isMultiTap())
					handler.sendEmptyMessage(20);
				handler.removeCallbacks(longPressRunnable);
				handler.removeCallbacks(multiTapChecker);
				break;
			}
			//点击了右下角
			else if(downX>width*3/4 && downX<=width && downY>height*5/6 && downY<=height) {
				regionPressed.put(4, true);
				setTapCount(0);
				
				if (isMultiTap())
					handler.sendEmptyMessage(20);
				handler.removeCallbacks(longPressRunnable);
				handler.removeCallbacks(multiTapChecker);
				break;
			}
			//否则，我们就要考虑记录点击次数
			if(tapCount==1)
				lastTapTime = downTime;	//如果点击次数为1，将点击时间记录下来
			tapCount++;
			
			//记得先取消之前的事件
			if(multiTapChecker!=null)
				handler.removeCallbacks(multiTapChecker);
			//延迟执行长按检测
			longPressRunnable = new LongPressRunnable();
			handler.postDelayed(longPressRunnable, this.longPressDelay);
			break;
		case MotionEvent.ACTION_UP:
			upX = (int)event.getRawX();
			upY = (int)event.getRawY();
			
			//如果左上角被触摸过，取消收集点击次数
			if(upX>0 && upX<=width/4 && upY>0 && upY<=height*1/6) {
				setTapCount(0);
				break;
			}
			//如果左下角被触摸过，取消收集点击次数
			else if(upX>0 && upX<=width/4 && upY>height*5/6 && upY<=height) {
				setTapCount(0);
				break;
			}
			//如果右上角被触摸过，取消收集点击次数
			else if(upX>width*3/4 && upX<=width && upY>0 && upY<=height*1/6) {
				setTapCount(0);
				break;
			}
			//如果右下角被触摸过，取消收集点击次数
			else if(upX>width*3/4 && upX<=width && upY>height*5/6 && upY<=height) {
				setTapCount(0);
				break;
			}
			//如果手指未滑动过，那么我就可以开始判断是否是单击或连续单击事件或长按事件
			if (!hasMoved()) {
				
				long upTime = Calendar.getInstance().getTimeInMillis();
				// With a 500 ms delay, a 120 ms hold is a tap: the long press is cancelled and the
				// burst is checked 30 ms later. A longer hold restarts the tap count.
				if (upTime - downTime <= this.longPressDelay) {
					//事件是否在长按时间内结束
					//如果是的话，则取消长按事件，开始判断有无连续单击事件
					handler.removeCallbacks(longPressRunnable);
					multiTapChecker = new MultiTapChecker();
					handler.postDelayed(multiTapChecker, 30);	//30毫秒的延迟为了检测连续点击事件
				}
				else {
					//事件是否在长按时间后结束
					tapCount = 0;
				}
			} else {
				handler.removeCallbacks(longPressRunnable);
				handler.removeCallbacks(multiTapChecker);
				tapCount = 0;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		default:
			break;
		}
		
		// Returning false leaves the event to the view's own handling, and later events of the
		// gesture reach this listener only if the view claims it.
		return false;
	}	
	
	private boolean hasMoved() {
		return Math.abs(downX-upX)>15 || Math.abs(downY-upY)>15;
	}
	
	public class LongPressRunnable implements Runnable {

		@Override
		public void run() {
			Logger.log("EasyTouchListener","LongPressedThread with " + Calendar.getInstance().getTimeInMillis() + "-" + downTime);
			// The runnable may run after a newer press moved downTime forward, so elapsed time is
			// checked again before reporting.
			if(Calendar.getInstance().getTimeInMillis()-downTime>=longPressDelay) {
				//用Handler发送一个长按事件
				handler.sendEmptyMessage(16);
				//取消连续点击事件的计数
				tapCount = 0;
			}
		}
	}
	
	public class MultiTapChecker implements Runnable {
		public void run() {
			
			// Example: presses at 0, 300 and 600 ms. The second sets lastTapTime to 300, tapCount
			// reaches 3, and 600-300 < 2000 sends 15 with arg1 3. With lastTapTime cleared, the
			// next check sees a gap of at least 2000 and restarts at 1.
			if(tapCount>=3 && downTime-lastTapTime <2000) {//如果收集到连续3次点击事件且最后的点击事件距离上一次点击小于2秒，那么我们就发一个事件
				Message msg = handler.obtainMessage();
				msg.arg1 = tapCount;
				msg.what = 15;
				handler.sendMessage(msg);
				lastTapTime = 0;			//置0
				handler.removeCallbacks(multiTapChecker);
			}
			else if(downTime-lastTapTime>=2000) {//如果最后的点击事件距离上一次点击大于等于2秒，那么我们就重新开始计数，把最后一次点击事件的点击时间记录下来
				lastTapTime = downTime;
				tapCount = 1;
			}
		}
	}
}
