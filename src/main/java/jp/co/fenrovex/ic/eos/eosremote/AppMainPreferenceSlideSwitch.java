/*
 * Draws a two-position slide switch and turns taps and horizontal drags into a left or right
 * state. onTouchEvent tracks each gesture in m_action and the drag offset move_rating, then calls
 * invalidate so that onDraw shifts the knob and cross-fades the two icons by that offset. On
 * release, a tap toggles the switch, while a drag flips it only if it went past a third of the
 * width. The stored listener is called only when the state really changed, and setSwitch changes
 * the state without calling it.
 */
package jp.co.fenrovex.ic.eos.eosremote;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class AppMainPreferenceSlideSwitch extends View {

	Context mContext;
	/**
	 * Holds POS_SWITCH_LEFT or POS_SWITCH_RIGHT, but setSwitch stores any int; a tap on any other
	 * value sets it to LEFT.
	 */
	int mnSwitchStatus;
	
	// ON/OFFスライドスイッチ定義用
	final int ACTION_NONE = 0;
	final int ACTION_TOUCH = 1;
	final int ACTION_MOVE = 2;
	int m_action = ACTION_NONE;
	float m_start_px = -1, m_start_py = -1;
	/**
	 * Signed drag offset in pixels. It is positive only when dragging right from LEFT, negative
	 * only when dragging left from RIGHT, and 0 otherwise.
	 */
	float move_rating = 0;
	
	// スイッチ位置
	static final int POS_SWITCH_LEFT = 0;
	static final int POS_SWITCH_RIGHT = 1;

	// クリックリスナ
	OnClickListener monClickListener;
	
	// コンストラクタ
	public AppMainPreferenceSlideSwitch(Context context) {
		super(context);
		mContext = context;
		mnSwitchStatus = POS_SWITCH_LEFT;
		monClickListener = null;
	}


	//-----------------------------------------------------
	// onTouchEvent処理
	// 引数　：イベント情報
	// 戻り値：true
	//-----------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float px = event.getX();
		float py = event.getY();
		
		switch(event.getAction()&MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			m_action = ACTION_TOUCH;
			m_start_px = px; 
			m_start_py = py; 
			move_rating = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// タッチ状態なら移動時の処理に移行
			if (m_action != ACTION_NONE) {
				// まだ移動するか未確定なら位置閾値を超えるか判断
				if (m_action == ACTION_TOUCH) {
					// 2ピクセル以上移動した場合は移動と判断
					if (Math.abs(px-m_start_px) >= 2) {
						// Needs x to move at least 2 px. A purely vertical drag stays
						// ACTION_TOUCH and toggles on release like a tap.
						m_action = ACTION_MOVE;
					}
				}
				// 移動が確定しているなら位置の計算
				if (m_action == ACTION_MOVE) {
					// From LEFT only a rightward drag counts. For example, start 10 and now 40
					// give 30, and going back past the start clamps it to 0.
					if (mnSwitchStatus == POS_SWITCH_LEFT) {
						if (px > m_start_px) {
							move_rating = px - m_start_px;
						}
						else {
							move_rating = 0;
						}
					}
					else if (mnSwitchStatus == POS_SWITCH_RIGHT) {
						if (px < m_start_px) {
							move_rating = px - m_start_px;
						}
						else {
							move_rating = 0;
						}
					}
					else {
						move_rating = 0;
					}
					// 再描画
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			int nOldSwitchStatus = mnSwitchStatus;
			if (m_action == ACTION_TOUCH) {
				mnSwitchStatus = (mnSwitchStatus == POS_SWITCH_LEFT) ? POS_SWITCH_RIGHT : POS_SWITCH_LEFT;
			}
			else if (m_action == ACTION_MOVE) {
				// getWidth()/3 is integer division, so a 120 px view needs more than 40 px of
				// drag; a shorter drag leaves the state unchanged and the knob snaps back.
				if (Math.abs(move_rating) > getWidth()/3) {
					mnSwitchStatus = (move_rating > 0) ? AppMainPreferenceSlideSwitch.POS_SWITCH_RIGHT : AppMainPreferenceSlideSwitch.POS_SWITCH_LEFT;
				}
			}
			// Cleared before invalidate so onDraw drops the drag offset and draws the resting
			// position.
			m_action = ACTION_NONE;
			invalidate();
			// A tap always changes the state, but a short drag does not, so only real changes
			// reach the listener.
			if (nOldSwitchStatus != mnSwitchStatus) {
				if (monClickListener != null) {
					monClickListener.onClick(this);
				}
			}
			break;
		}
		
		// Consuming every event keeps MOVE and UP coming to this view after DOWN.
		return true;
	}
	//-----------------------------------------------------
	// 描画処理
	// 引数　：Canvas
	// 戻り値：なし
	//-----------------------------------------------------
	@Override
	public void onDraw( Canvas canvas ) {
		float px,py;
		int alphaLeft = 0;
		int alphaRight = 0;
		float sw_px = 0;
		float sw_py = 0;
		int wi = this.getWidth();
		int hi = this.getHeight();
		
		// スライドスイッチ画像
		Resources res = getContext().getResources();
		Bitmap bmpSw = BitmapFactory.decodeResource(res, R.drawable.setup_slide_btn);
		Bitmap bmpleft = BitmapFactory.decodeResource(res, R.drawable.setup_slide_icon_off);
		Bitmap bmpRight = BitmapFactory.decodeResource(res, R.drawable.setup_slide_icon_on);

		// スライドＳＷのα値とスライド位置の計算(移動中の場合は移動中の座標を考慮)
		if (mnSwitchStatus == POS_SWITCH_LEFT) {
			sw_px = scrDPI(1.3333334f);
			alphaLeft = 0;
			alphaRight = 255;
		}
		else if (mnSwitchStatus == POS_SWITCH_RIGHT) {
			sw_px = wi - bmpSw.getWidth() - scrDPI(1.3333334f);
			alphaLeft = 255;
			alphaRight = 0;
		}
		// While dragging, fade is the offset over the knob's travel range. For example, travel 100
		// and offset 50 give 255*50/100, truncated to 127.
		if ((m_action == ACTION_MOVE) && (move_rating != 0)) {
			sw_px += move_rating; 
			int rate = (int)Math.max(0, Math.min(255, 255 * Math.abs(move_rating) / (wi-bmpSw.getWidth())));
			if (mnSwitchStatus == POS_SWITCH_LEFT) {
				alphaLeft = rate; 
				alphaRight = 255-rate;
			}
			else {
				alphaLeft = 255-rate; 
				alphaRight = rate;
			}
		}
		
		// ボタン背景を描画
		Paint paint = new Paint ();
		Matrix matrix = new android.graphics.Matrix(); 
		Bitmap bmpBack = BitmapFactory.decodeResource(res, R.drawable.setup_slide_base);
		RectF bkRect = new RectF(0, 0, wi, hi);
		RectF imRect = new RectF(0, 0, bmpBack.getWidth(), bmpBack.getHeight());
		// Fits the base image into the view, keeping its aspect ratio; the fitted height then
		// replaces hi so that the icons and knob centre on the drawn base rather than on the full
		// view.
		matrix.setRectToRect(imRect, bkRect, android.graphics.Matrix.ScaleToFit.CENTER);	
		matrix.mapRect(imRect);
		hi = (int)imRect.height();
		matrix.reset();
		RectF bkRect1 = new RectF(0, 0, wi, hi);
		RectF imRect1 = new RectF(0, 0, bmpBack.getWidth(), bmpBack.getHeight());
		matrix.setRectToRect(imRect1, bkRect1, android.graphics.Matrix.ScaleToFit.CENTER);
		canvas.drawBitmap( bmpBack, matrix, null );	

		// 左側ボタン画像を描画
		px = (wi -  bmpSw.getWidth() - bmpleft.getWidth())/4 ;
		py = (hi - bmpleft.getHeight())/2;
		paint.setAlpha(alphaLeft);
		canvas.drawBitmap(bmpleft, px, py, paint);	
		
		// 右側ボタン画像を描画
		px = bmpSw.getWidth() + (wi -  bmpSw.getWidth() - bmpRight.getWidth())*3/4;
		py = (hi - bmpRight.getHeight())/2;
		paint.setAlpha(alphaRight);
		canvas.drawBitmap(bmpRight, px, py, paint);	
		
		// スイッチ本体を描画
		sw_px = Math.max((float)scrDPI(1.3333334f), Math.min(wi-bmpSw.getWidth()-scrDPI(1.3333334f), sw_px));
		sw_py = (hi - bmpSw.getHeight())/2 + scrDPI(1);
		canvas.drawBitmap(bmpSw, sw_px, sw_py, null );	
	}
	
	/**
	 * Scales by the display's scaledDensity, so 1.3333334 becomes about 4 px at a scaledDensity of
	 * 3.
	 */
	float scrDPI(float val){
		WindowManager wm = (WindowManager)  mContext.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);

		return val * dm.scaledDensity;
	}
	
	//-----------------------------------------------------
	// クリックリスナーのセット
	//-----------------------------------------------------
	@Override
	public void setOnClickListener(OnClickListener ionClickListener) {
		monClickListener = ionClickListener;
	}


	/**
	 * Redraws but does not call the listener, so changes made from code are not reported.
	 */
	public void setSwitch(int inSwitchStatus) {
		mnSwitchStatus = inSwitchStatus;
		invalidate();
	}

	public int getSwitch() {
		return mnSwitchStatus;
	}

}
