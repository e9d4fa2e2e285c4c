/*
 * Runs a background thread that broadcasts a color index cycling 0, 1, 2 every 500 ms and plays a
 * loaded sound on each pass. Clients bind to get the service object and call startCounting.
 * startCounting runs only after onBind has set threadInitFlg, and it clears the flag so that it
 * runs once per bind. The volatile threadLoopFlg is the only thing that ends the loop;
 * setThreadLoopFlg or onDestroy lowers it.
 */
package jp.eldeza.apli.pocketalert;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.IBinder;

/**
 * スレッドで色データの配信と効果音の再生を繰り返すサービス
 */
public class MainService extends Service {

    // 受信クラスに送る設定等
    public static final String ACTION = "Alert Main Service Counting";
    /**
     * Extra key for the int color index carried by each ACTION broadcast.
     */
    public static final String DATA = "Service data";


    // メンバ変数

    // Soundクラスのストリーム同時再生数の設定
    private static final int MAX_STREAMS = 10;

    private volatile boolean threadLoopFlg = false;
    private Thread trd = null;
    private int color = 0;

    /**
     * Raised only in onBind and cleared by startCounting, so each loop start is paired with one
     * fresh bind.
     */
    private boolean threadInitFlg = false;

    // サウンドプール
    private SoundPool mSePlayer;

    // ロードしたSEのID
    int mSound = 0;

    // 配信用のIntent
    private Intent intent = null ;


    // コンストラクター
    public MainService() {

    }

    // サービスのライフサイクルメソッド
    @Override
    public void onCreate() {
        super.onCreate();
    }

    // サービスのライフサイクルメソッド
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    // サービスのライフサイクルメソッド
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends the thread and releases the sound pool that startCounting created.
        threadLoopFlg = false;
        if (mSePlayer != null) {
            mSePlayer.release();
        }
    }

    /**
     * IBinderを返すメソッドの実装
     */
    @Override
    public IBinder onBind(Intent intent) {

        threadInitFlg = true;

        // バインダーを返す
        return new AlertMainBinder();

    }

    // カウント開始処理
    public void startCounting() {

        // onBind後の初回のみ処理する
        if (!(threadInitFlg)) {

            // Without a fresh onBind, for example a rebind that goes through onRebind, the service
            // stops itself instead of starting a second loop.
            stopSelf();

            return;

        }

        // 初期化フラグを下ろす
        threadInitFlg = false;

        // スレッド制御フラグ初期化
        threadLoopFlg = true;

        // ブロードキャストの設定
        color = 0;

        // One Intent is reused for every broadcast, and the thread overwrites its DATA extra on
        // each pass.
        intent = new Intent(ACTION) ;

        // 色データ設定
        intent.putExtra(DATA, color);

        // データ配信
        sendBroadcast(intent) ;

        // サウンドプール生成
        mSePlayer = new SoundPool(MAX_STREAMS,
                AudioManager.STREAM_MUSIC, 0);

        // SEのロード
        mSound = mSePlayer.load(getApplicationContext(), R.raw.alert, 1);

        trd = new Thread(new Runnable() {

            @Override
            public void run() {

                while (threadLoopFlg) {

                    // Exceptions, including an interrupted sleep, are swallowed, so only the flag
                    // ends the loop.
                    try {
                        // ブロードキャストの設定
                        // 色データ設定
                        intent.putExtra(DATA, color);

                        // データ配信
                        sendBroadcast(intent);

                        // 500ミリ秒待って次の色へ
                        Thread.sleep(500);
                        // After broadcasting 2, color becomes 3 and is reset, giving the sequence
                        // 0, 1, 2, 0. The first pass repeats the 0 already sent above.
                        color++;

                        if (color == 3) {

                            color = 0;

                        }

                        // 再生処理
                        // IDと音量(左、右)設定
                        mSePlayer.play(mSound, 1.0F, 1.0F, 0, 0, 1.0f);

                    } catch (Exception e) {

                        // 例外は無視してループを続ける

                    }

                }

            }

        });

        trd.start();

    }

    // AlertMainBinderクラスの実装
    // サービス自身を返すバインダー
    class AlertMainBinder extends Binder {

        MainService getService() {
            return MainService.this;
        }

    }

    // 再バインド時は何もしない
    @Override
    public void onRebind(Intent intent) {

    }

    // ServiceのonUnbindメソッドオーバーライド
    @Override
    public boolean onUnbind(Intent intent) {

        // falseだとrebindできない
        return true;

    }

    public void stopCounting() {

    }

    // スレッドのループ制御フラグの設定
    public void setThreadLoopFlg(boolean threadLoopFlg) {

        // The loop sees the new value at its next check, so a pass already in progress still
        // finishes and may play one more sound.
        this.threadLoopFlg = threadLoopFlg;

    }

}
