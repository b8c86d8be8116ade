package jp.co.fenrovex.ic.eos.eosremote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import com.fenrovex.eos.EOSData;
import com.fenrovex.eos.EOSEventListener;
import java.nio.IntBuffer;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CaptureActivity extends Activity implements EOSEventListener,
		PictureViewSlideView.PictureViewSlideViewI, CaptureReleaseButton.CaptureReleaseButtonI {

	private View MFIndicatorMark;
	private Handler mHandler;
	private View mfCmdIndicatorView;
	private Map<Integer, Integer> relatedBalloon;

	/**
	 * This handles the near/far MF buttons. A tap drives the lens once, and holding repeats the
	 * drive. Dragging the held button up or down changes the repeat interval.
	 */
	class DriveLensButtonTouchListener implements View.OnTouchListener {
		View clickedView = null;
		View balloon = null;//押されたボタンに対応する吹き出しです。
		int defaultViewTop = 0;
		final static int LONGCLICK_JUDGE_TIME = 1000;		//長押しを判定するときに1秒し待ちます
		boolean isMoveEnable = false;
		int actionDownY;
		int y;
		int markDefaultTop = 0; //インディケータの初期表示座標を保持します。
		final static int MF_MIN_INTERVAL = 300;//MFコマンド発行間隔の最小値(msec)
		final static int MF_MAX_INTERVAL = 1200;//MFコマンド発行間隔の最大値(msec)
		final static int MF_DEFAULT_INTERVAL = 500;//MFコマンド発行間隔の既定値(msec)



		int drivelensDirection = 0;
		int driveStep = 0;


		private Thread mKeepSendingCmdThread = null;
		volatile boolean isKeepPressed = true;
		volatile int mMFInterval = MF_DEFAULT_INTERVAL; // MFのコマンド発行間隔。長押し判定LONGCLICK_JUDGE_TIME後に動作

		KeepSendingDriveLensCommand keepSendingDriveLensCmndProc = null;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			y = (int)event.getRawY();
			clickedView = v;

			switch( event.getActionMasked() ){
			case MotionEvent.ACTION_DOWN:
				{

					defaultViewTop = clickedView.getTop();
					markDefaultTop = MFIndicatorMark.getTop();
					actionDownY = y;
					isMoveEnable = false;

					//各ボタンにより表示させる吹き出しをset
					balloon = CaptureActivity.this.findViewById( relatedBalloon.get(clickedView.getId()) );

					//MF駆動方向設定　Nearが0で,Farが32768です
					switch( v.getId() ){
					case R.id.capture_mf_near1_button:
					case R.id.capture_mf_near2_button:
					case R.id.capture_mf_near3_button:
						drivelensDirection = 0;
						break;
					case R.id.capture_mf_far1_button:
					case R.id.capture_mf_far2_button:
					case R.id.capture_mf_far3_button:
						drivelensDirection = 32768;
						break;
					}

					//Step数設定
					switch( v.getId() ){
					case R.id.capture_mf_near1_button:
					case R.id.capture_mf_far1_button:
						driveStep = 1;
						break;
					case R.id.capture_mf_near2_button:
					case R.id.capture_mf_far2_button:
						driveStep = 2;
						break;
					case R.id.capture_mf_near3_button:
					case R.id.capture_mf_far3_button:
						driveStep = 3;
						break;
					}

					//まず一回レンズを駆動します
					driveLens(drivelensDirection, driveStep);



					mMFInterval = MF_DEFAULT_INTERVAL;
					isKeepPressed = true;



					// Only one delayed repeat may be pending. The previous press's runnable is
					// dropped before a new one is posted 1000 ms after touch-down.
					if ( keepSendingDriveLensCmndProc != null){
						mHandler.removeCallbacks(keepSendingDriveLensCmndProc);
					}
					keepSendingDriveLensCmndProc = new KeepSendingDriveLensCommand();
					// 一定時間後にMFするコマンドを発行するために。
					mHandler.postDelayed( keepSendingDriveLensCmndProc, LONGCLICK_JUDGE_TIME);

				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				{
					isKeepPressed = false; //長押しイベントをなくします

					//ボタンが移動していた場合は元の位置へ戻します
					if ( isMoveEnable ){

						// The animation runs from the current position back to the original top.
						// The real layout is restored in onAnimationEnd, and the button stays
						// disabled meanwhile so it takes no touches.
						int translateValue = defaultViewTop - clickedView.getTop();

						// 元の位置に戻るアニメーションを再生します
						TranslateAnimation animationT = new TranslateAnimation(
								Animation.ABSOLUTE, 0F, Animation.ABSOLUTE, 0F,
								Animation.ABSOLUTE, 0F, Animation.ABSOLUTE,
								translateValue);
						animationT.setDuration( 500 ); // 0.5秒でもとに戻るようにセットします

						animationT.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {}
							@Override
							public void onAnimationRepeat(Animation animation) {}
							@Override
							public void onAnimationEnd(Animation animation) {

								// 再生終了と同時に移動後のレイアウトを設定します
								clickedView.layout(
										clickedView.getLeft(),
										defaultViewTop,
										clickedView.getLeft() + clickedView.getWidth(),
										defaultViewTop + clickedView.getHeight() );
								clickedView.setEnabled( true );
								clickedView.setAnimation( null );
							}
						});

						clickedView.startAnimation( animationT );
						clickedView.setEnabled( false );
					}
					isMoveEnable = false;

					//コマンド値のインディケータ部分を表示させないようにします
					MFIndicatorMark.setVisibility( View.INVISIBLE );
					// The indicator mark is put back to its touch-down position, ready for the
					// next press.
					MFIndicatorMark.layout(
							MFIndicatorMark.getLeft(),
							markDefaultTop,
							MFIndicatorMark.getLeft() + MFIndicatorMark.getWidth(),
							markDefaultTop + MFIndicatorMark.getHeight() );
					findViewById( R.id.capture_mf_arrow_up ).setVisibility(View.VISIBLE);
					findViewById( R.id.capture_mf_arrow_down ).setVisibility(View.VISIBLE);

					// balloon is set on every touch-down, so it is non-null here whenever a down
					// event came first.
					if ( balloon.getVisibility() == View.VISIBLE ){
						balloon.setVisibility( View.INVISIBLE );
					}

					// Interrupting cuts the current sleep short, so no extra drive command follows
					// the release by up to a full interval.
					if( mKeepSendingCmdThread != null ){
						mKeepSendingCmdThread.interrupt();
			        }

				}
				break;
			case MotionEvent.ACTION_MOVE:
				{
					// Moves after a release or cancel are ignored until the next touch-down sets
					// the flag again.
					if ( isKeepPressed == false ){
						return true;
					}

					int oldTop = clickedView.getTop();
					// The button follows the finger vertically but is held within half its height
					// above or below its start position.
					int currentViweTop = defaultViewTop - ( actionDownY - y );
					int min = defaultViewTop - (clickedView.getHeight()/2);//上に移動できる限界
					int max = defaultViewTop + (clickedView.getHeight()/2);//上と同じ分だけ下げる


					if ( currentViweTop < min ){
						currentViweTop = min;
					} else if ( max < currentViweTop ) {
						currentViweTop = max;
					}

					//一定量以上移動したらボタンの移動を有効にします
					if ( (Math.abs( actionDownY - y ) > (clickedView.getHeight()/2/3)) == true ) {
						isMoveEnable = true;
					}

					if ( ( isMoveEnable == true )&&( oldTop != currentViweTop ) ){
						clickedView.layout(
								clickedView.getLeft(),
								currentViweTop,
								clickedView.getLeft() + clickedView.getWidth(),
								clickedView.getHeight() + currentViweTop );

						if (MFIndicatorMark.getVisibility() != View.VISIBLE){
							MFIndicatorMark.setVisibility( View.VISIBLE );
						}
						updateMFIndicator( defaultViewTop - currentViweTop );

						if ( balloon.getVisibility() == View.VISIBLE ){
							balloon.setVisibility( View.INVISIBLE );
						}
					}

				}
				break;
			}

			return false;
		}


		/**MFコマンド発行間隔の更新メソッド
		 *
		 * ボタンの位置によって、インディケータの位置も変化させます
		 *
		 * @param ButtonMove ボタンの移動した量
		 */
		void updateMFIndicator( int ButtonMove ){

			// This scales the button's travel to the indicator's height, with integer division
			// truncating toward zero. For example, an indicator 200 px high, a button 100 px high
			// and a 50 px move give MarkMove 100.
			int MarkMove = (mfCmdIndicatorView.getHeight()*ButtonMove)/clickedView.getHeight();

			MFIndicatorMark.layout(
					MFIndicatorMark.getLeft(),
					markDefaultTop - MarkMove,
					MFIndicatorMark.getLeft() + MFIndicatorMark.getWidth(),
					(markDefaultTop - MarkMove) + MFIndicatorMark.getHeight()	);
			//マイナス方向にいくので、上に移動するのにより大きい値を引いていきます

			// ボタンの移動量の百分率からコマンド間隔に影響を与える
			int newInterval = 0;
			if ( MarkMove > 0 ){ // UP operation : 上に移動する時
				// A full half-indicator travel gives exactly the clamp limits. With an indicator
				// 200 px high, MarkMove 100 gives 200*100/100 = 200, so the interval is 500-200 =
				// 300 (minimum). MarkMove -100 gives -700, so the interval is 1200 (maximum).
				newInterval = 200*MarkMove/((mfCmdIndicatorView.getHeight())/2); // 早くなる部分
			} else if (MarkMove == 0){
				newInterval = 0;
			} else {
				// DOWN operation
			newInterval = 700*MarkMove/((mfCmdIndicatorView.getHeight())/2); // 遅くなる部分
			} // IF 上か下か
			// Moving up shortens the interval and moving down lengthens it. The result is then
			// held within 300..1200 ms.
			mMFInterval = MF_DEFAULT_INTERVAL - newInterval;
			mMFInterval = Math.max(mMFInterval, MF_MIN_INTERVAL );
			mMFInterval = Math.min(mMFInterval, MF_MAX_INTERVAL );

			// At a limit, the arrow pointing further that way is hidden; between the limits both
			// arrows are shown.
			if ( mMFInterval == MF_MIN_INTERVAL ){
				if ( findViewById( R.id.capture_mf_arrow_up ).getVisibility() != View.INVISIBLE ){
					findViewById( R.id.capture_mf_arrow_up ).setVisibility(View.INVISIBLE);
				}
			} else if( MF_MAX_INTERVAL == mMFInterval ){
				if ( findViewById( R.id.capture_mf_arrow_down ).getVisibility() != View.INVISIBLE ){
					findViewById( R.id.capture_mf_arrow_down ).setVisibility(View.INVISIBLE);
				}
			} else {
				if ( findViewById( R.id.capture_mf_arrow_up )
						.getVisibility() != View.VISIBLE ){
					findViewById( R.id.capture_mf_arrow_up )
						.setVisibility(View.VISIBLE);
				}
				if ( findViewById( R.id.capture_mf_arrow_down )
						.getVisibility() != View.VISIBLE ){
					findViewById( R.id.capture_mf_arrow_down )
						.setVisibility(View.VISIBLE);
				}
			}
		} // updateMFIndicator()


		/**
		 * 長押し判定後のMFコマンドの繰り返し発行を実装するThreadです。
		 */
		class KeepSendingDriveLensCommand implements Runnable{
			@Override
			public void run() {

				// A release within 1000 ms clears isKeepPressed, so no repeat thread is started.
				if ( isKeepPressed == false ){
					return;
				}

				//ボタンの移動に応じて出てくるインディケータを表示します
				MFIndicatorMark.setVisibility( View.VISIBLE );

				//ボタンが移動されていないなら長押し判定に応じて吹き出しを表示させます
				if ( isMoveEnable == false ){
					balloon.setVisibility( View.VISIBLE );
				}
				// The loop reads mMFInterval on every pass, so dragging the button changes the
				// repeat rate while the button is held.
				mKeepSendingCmdThread = new Thread( new Runnable() {
					@Override
					public void run() {
						// mMFInterval間隔でドライブレンズコマンドを発行しつづけます
						while( isKeepPressed == true ){

							driveLens(drivelensDirection, driveStep);

							try {
								Thread.sleep( mMFInterval );
							} catch ( InterruptedException e ) {
								break;
							}

						} //while

					} // run()

				} ); //new Thread(new Runnable());
				mKeepSendingCmdThread.start();
			}// run()

		} // class KeepSendingDriveLensCommand

	} // class DriveLensButtonTouchListener


	class MyEvent {
		Object mLock;

		MyEvent() {
			mLock = new Object();
		}

		/**
		 * Waits for the next SetEvent. An interrupt is printed and treated like a wake-up.
		 */
		void WaitEvent() {
			synchronized(mLock) {
				try {
					mLock.wait();
				}catch(InterruptedException ex) {
					ex.printStackTrace();
				}
				return ;
			}
		}

		/**
		 * notify wakes at most one waiter, and a call made while nobody waits has no lasting
		 * effect.
		 */
		void SetEvent() {
			synchronized (mLock) {
				mLock.notify();
			}
		}
	}

	/**
	 * Frames are handed in from the caller's thread, then decoded and drawn on this surface's own
	 * thread after each update signal.
	 */
	class LivePreviewSurface extends SurfaceView implements
			SurfaceHolder.Callback, Runnable {
		private SurfaceHolder mSurfaceHolder;
		private MyEvent mKey;//描画スレッドとのイベント同期に用いるオブジェクト
		private Thread mMainThread;

		private volatile Boolean mfThreadLoop;
		RectF mBorderRect = new RectF();
		private float mDrawAngleAdd = 0.0f;
		Bitmap mBitmap;
		EOSData.EOSFocusInfoData mFocusInfoData;
		RectF mrcDrawImage = new RectF();
		PictureViewSlideView.PictureViewSlideViewI mListener;
		Framerate mFramerate = new Framerate(); //ただのフレームレート計測ようクラス

		Bitmap mLvBitmap = null;
		int[] mLvPixels = null;//ライブビュー画像のピクセル配列
		private final Lock mLvDataLock = new ReentrantLock();
		EOSData.EOSLiveViewData mEOSLiveViewData = null;

		final int PATH_SHADOW_BLACK = 0;
		final int PATH_SHADOW_GRAY = 1;
		final int PATH_WHITE = 2;
		final int PATH_GRAY = 3;
		final int PATH_DARK_GRAY = 4;
		final int PATH_BLUE = 5;
		final int PATH_GREEN = 6;
		final int PATH_ORANGE = 7;
		final int PATH_MAX = 8;

		/**
			タッチパネルの座標ようクラス
		 */
		private class EventRrcord {
			float x; // touch panelx
			float y; // touch panely
			long time; //タッチパネルが押された時間

			private EventRrcord(float ix, float iy, long iTime) {
				set(ix, iy, iTime);
			}

			public void set(float ix, float iy, long iTime) {
				x = ix;
				y = iy;
				time = iTime;
			}

			float getX() {
				return x;
			}

			float getY() {
				return y;
			}

			long getEventTime() {
				return time;
			}

			//座標と時間がともに近ければtrueを返却します
			boolean isNear(EventRrcord src, float dist, long nearTime) {
				// near to dist separated by difference dist of X and Y coordinate
				if ((Math.abs(src.getX() - this.getX()) > dist)
						|| (Math.abs(src.getY() - this.getY()) > dist))
					return false;
				// dates recording were less than nearTime
				if (Math.abs(src.getEventTime() - this.getEventTime()) > nearTime) {
					return false;
				}
				return true;
			}
		}

		float startX;  // 始点 x座標
		float startY;  // 始点 y座標
		long startTime;
		private EventRrcord aEventRrcord[] = new EventRrcord[3];
		private volatile int mnMotionEventCount = 0;

		final int MODE_NONE = 0;
		final int MODE_SINGLE = 1; //Modeの最初の指が押されたことを識別する
		final int MODE_DOUBLE = 2; //Modeの二つ目の指が押されたことを識別する
		int mnMode = MODE_NONE;

		MyMathVector baseVector = new MyMathVector(); //指の移動ベクトルを格納する
		int first = 0; //指の順序を示すインデックス
		int second = 1;


		float speedX = 0;
		float speedY = 0;

		// ズームデータ
		int mnZoom;//ズーム変数
		Rect mrcZoomRect;//ズーム矩形
		Rect mrcClipRect;
		RectF mrcCoordinate;
		int mnZoomDrag;
		float mdZoomDragX;
		float mdZoomDragY;

		int errCount;

		public LivePreviewSurface(Context context) {
			super(context);

			this.mSurfaceHolder = getHolder();
			mKey = new MyEvent(); //スレッド間同期用のオブジェクトを生成しています。
			mMainThread = null;

			getHolder().addCallback(this);
			getHolder().setFormat(PixelFormat.RGBA_8888);
			// The context passed in must implement PictureViewSlideViewI, or the cast throws.
			mListener = (PictureViewSlideView.PictureViewSlideViewI) context;
			mBitmap = null;
			mFocusInfoData = null;

			// -1 marks that no zoom value has been received from a frame yet.
			mnZoom = -1;
			mrcZoomRect = null;
			mrcClipRect = null;
			mrcCoordinate = null;
			mnZoomDrag = 0;
			mdZoomDragX = 0;
			mdZoomDragY = 0;

			errCount = 0;
		}

		public void run() {
			// The flag is checked only after each wake-up, so the thread stops after the next
			// SetEvent.
			while(mfThreadLoop) {
				mKey.WaitEvent(); //更新の通知を待ってからデコードと描画を行います
				doDecode();
				doDraw();
			}
		}


		void updateLivePreview() {
			mKey.SetEvent();
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// The border follows the surface's current size and is redrawn at once.
			mBorderRect = new RectF(0, 0, (float)width, (float)height);
			doDraw();
		}

		public void surfaceCreated(SurfaceHolder holder) {
			mfThreadLoop = true; //loop変数を立ち上げる
			mMainThread = new Thread(this);//スレッドを作成
			mMainThread.start();//スレッドスタート
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// Clear the flag first, then wake the waiting thread, so run() sees false and join()
			// can return.
			mfThreadLoop = false;//ループ変数をおろす
			updateLivePreview();
			try {
				mMainThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			mMainThread = null;
			if (mLvBitmap != null) {
				synchronized (mLvBitmap) {
					mLvBitmap.recycle();
					mLvBitmap = null;
				}
			}

			mLvPixels = null;
		}

		//ライブデータフィールドのセッター
		void old_setEOSLiveViewData(EOSData.EOSLiveViewData efvData){
			Bitmap liveBitmap = efvData.getLiveViewImage();
			EOSData.EOSFocusInfoData liveFocus = efvData.getFocusInfo();
			int nZoom = efvData.getZoom();
			Rect rcZoom = efvData.getZoomRect();
			EOSData.EOSSize eosSize = efvData.getCoordinateSystem();
			Rect rcClip = efvData.getClipRect();
			// This rect spans the camera's coordinate system as reported with the frame.
			RectF rcCoordinate = new RectF(0, 0, eosSize.getWidth(), eosSize.getHeight());
			if (liveBitmap != null) {
				int width = liveBitmap.getWidth();
				int height = liveBitmap.getHeight();
				// The cached bitmap and pixel array are reused only while the frame size is
				// unchanged; otherwise they are reallocated.
				if ((mLvBitmap != null) && ((mLvBitmap.getWidth()
						!= width) || (mLvBitmap.getHeight()
								!= height))) { //前のビットマップと更新したビットマップの大きさが異なる場合にはリサイクルする。
					synchronized (mLvBitmap) {
						mLvBitmap.recycle();
						mLvBitmap = null;
					}
				}

				if (mLvBitmap == null) {//ビットマップがなければ新しいサイズで作成します
					mLvBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				}

				if ((mLvPixels == null) || ((mLvPixels != null) && (mLvPixels.length
						!= (width * height)))) {
						mLvPixels = new int[width * height];
				}

				if ((mLvBitmap != null) && (mLvPixels != null)) {

						java.nio.IntBuffer buf = IntBuffer.wrap(mLvPixels);
						synchronized (liveBitmap) {
						liveBitmap.copyPixelsToBuffer(buf);
					}

						// copyPixelsToBuffer advances the buffer position, so it must be rewound
						// before copyPixelsFromBuffer reads from it.
						buf.position(0);
					synchronized (mLvBitmap) {
						mLvBitmap.copyPixelsFromBuffer(buf);
					}
				}

				if (mLvBitmap != null) {
					mBitmap = mLvBitmap;
					mrcCoordinate = rcCoordinate;
					mFocusInfoData = liveFocus;
					mnZoom = nZoom;
					mrcZoomRect = rcZoom;
					mrcClipRect = rcClip;
				}
			}
		}

		void doDecode() {
			mLvDataLock.lock();//フィールド上のライブビューデータを排他的に処理
			// Take and clear under the lock, so each frame is decoded at most once and the decode
			// itself runs outside the lock.
			EOSData.EOSLiveViewData doEOSLiveViewData = mEOSLiveViewData;//ローカルに取得
			mEOSLiveViewData = null;//取得後、フィールドをnullに
			mLvDataLock.unlock();

			if (doEOSLiveViewData != null) {
				mFramerate.count();//フレームレートをカウントアップ
				old_setEOSLiveViewData(doEOSLiveViewData);
			}
		}

		void setLivePreview(EOSData.EOSLiveViewData efvData) {//ライブビューのセットメソッド　ビットマップとかデータ。
			// tryLock never blocks the caller. If the draw thread holds the lock, this frame is
			// dropped. An unconsumed frame is overwritten, so only the latest one is decoded.
			if (mLvDataLock.tryLock() == true){
				mEOSLiveViewData = efvData;

				mLvDataLock.unlock();

				updateLivePreview();
			}
		}

		void setFoucsPathColor(Paint paint, int nColor) {//Paint クラスのColor周りの定義を手際よく行う動作
			switch (nColor) {
			case PATH_SHADOW_BLACK:
				paint.setColor(Color.BLACK);
				break;

			case PATH_SHADOW_GRAY:
				paint.setColor(Color.DKGRAY);
				break;

			case PATH_WHITE:
				paint.setColor(Color.WHITE);
				break;

			case PATH_GRAY:
				paint.setColor(Color.GRAY);
				break;

			case PATH_DARK_GRAY:
				paint.setColor(Color.DKGRAY);
				break;

			case PATH_BLUE:
				paint.setColor(Color.rgb(65, 148, 232));
				break;

			case PATH_GREEN:
				paint.setColor(Color.GREEN);
				break;

			case PATH_ORANGE:
				paint.setColor(Color.rgb(255, 128, 40));
				break;
			}
		}

		void drawFaceFocusRect(Path path, RectF rect) { //矩形の四隅だけを描くパスを作成します
			// Each corner arm is a third of its side; a 90 px wide rect gets 30 px horizontal
			// arms.
			float spaceWi = rect.width() / 3;
			float spaceHi = rect.height() / 3;

			path.moveTo(rect.left, (rect.top + spaceHi));
			path.lineTo(rect.left, rect.top);
			path.lineTo((rect.left + spaceWi), rect.top);

			path.moveTo((rect.right - spaceWi), rect.top);
			path.lineTo(rect.right, rect.top);
			path.lineTo(rect.right, (rect.top + spaceHi));

			path.moveTo(rect.right, (rect.bottom - spaceHi));
			path.lineTo(rect.right, rect.bottom);
			path.lineTo((rect.right - spaceWi), rect.bottom);

			path.moveTo((rect.left + spaceWi), rect.bottom);
			path.lineTo(rect.left, rect.bottom);
			path.lineTo(rect.left, (rect.bottom - spaceHi));
		}

		void drawTrackingFocusRect(Canvas canvas, RectF rect, Paint paint,
				Matrix matrix, int nLineCol, int nShadowCol) {
			Path path = new Path();

			// The path is built on a rect grown by 2 px per side. The rect is shrunk back
			// afterward so the caller's rect is left unchanged.
			rect.inset(-2.0f, -2.0f);
			drawFaceFocusRect(path, rect);
			rect.inset(2.0f, 2.0f);

			path.transform(matrix);

			paint.setStyle(Paint.Style.STROKE);

			// Draw order matters: a shadow offset by 1 dp, then the coloured line at the same 4 dp
			// width, then a thin black outline on top.
			setFoucsPathColor(paint, nShadowCol);
			path.offset((MyUtilLib.scrDPI(1)), (MyUtilLib.scrDPI(1)));
			paint.setStrokeWidth(MyUtilLib.scrDPI(4));
			canvas.drawPath(path, paint);
			path.offset(-(MyUtilLib.scrDPI(1)), -(MyUtilLib.scrDPI(1)));

			setFoucsPathColor(paint, nLineCol);
			canvas.drawPath(path, paint);

			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(MyUtilLib.scrDPI(0.25f));
			canvas.drawPath(path, paint);
		}
	}

}
