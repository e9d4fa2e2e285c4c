/*
 * Shows a full-screen white page at maximum brightness, starts and binds MainService, and repaints
 * the background each time the service broadcasts a color index. A BroadcastReceiver registered in
 * onCreate maps the index to a color. The binding gives the activity a direct reference, used to
 * start the service's loop and, from the menu, to stop it. onResume raises the music stream to its
 * maximum and keeps the screen awake, and onPause undoes both. Stopping takes two menu choices in
 * a row: item 4 arms a flag and item 2 acts on it.
 */
package jp.eldeza.apli.pocketalert;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class MainActivity extends Activity {

    // メンバー変数
    private LinearLayout layout = null;
    private WindowManager.LayoutParams lp = null;
    private AudioManager audioManager = null;
    /**
     * Music-stream volume read in onResume before it is raised to the maximum, and written back in
     * onPause.
     */
    private int volume = 0;
    private int color = 0;
    /**
     * Set only by menu item 4 and cleared by every other item, so item 2 stops the service only
     * when chosen right after item 4.
     */
    private boolean stopFlg = false;
    private Window window = null;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect.
     */
    private MainService mainService = null;

    // サービス用の受信処理用クラス
    private final AlertMainReceiver receiver = new AlertMainReceiver();

    // サービスとの橋渡し
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // サービスとの接続が完了すると呼び出されるコールバック
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because MainService.onBind returns an AlertMainBinder. startCounting
            // then starts the color loop, or stops the service if this is not a fresh bind.
            mainService = ((MainService.AlertMainBinder) binder).getService();
            mainService.startCounting();
        }

        // サービスがクラッシュするなど、何らかの理由で切断されたら呼び出されるコールバック
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mainService = null;
        }

    };

    // ライフサイクルメソッドの実装
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ステータスバーを非表示にして全画面表示にする
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // テーマの設定
        setTheme(android.R.style.Theme_Holo);

        // 画面の輝度を最大にする
        lp = getWindow().getAttributes();
        // Overrides brightness at full for this window only.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(lp);

        // 背景用のレイアウトを生成してセット
        layout = new LinearLayout(this);
        layout.setBackgroundColor(Color.rgb(255, 255, 255));
        setContentView(layout);

        // サービスの開始
        Intent intent = new Intent(this, MainService.class);
        // Starting the service as well as binding it keeps it running after unbindService in
        // onDestroy, until stopSelf is called on the menu item 2 path.
        startService(intent);

        // 受信クラスの設定
        IntentFilter filter = new IntentFilter(MainService.ACTION);
        // Registered before binding so that the first broadcast sent by startCounting, color 0,
        // already reaches the receiver.
        registerReceiver(receiver, filter);

        // サービスとの接続
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        unbindService(serviceConnection);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // ライフサイクルメソッドの実装
    @Override
    protected void onStart() {
        super.onStart();
    }

    // ライフサイクルメソッドの実装
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // ライフサイクルメソッドの実装
    @Override
    protected void onResume() {
        super.onResume();

        // スリープ防止用の設定
        window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 開始時のボリュームの記録とMAX設定
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Saves the current volume first so that onPause can restore it; flag 0 on setStreamVolume
        // shows no volume UI.
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                0
        );

    }

    // ライフサイクルメソッドの実装
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // ライフサイクルメソッドの実装
    @Override
    protected void onPause() {
        // onResume always runs before onPause, so window and audioManager are already set when
        // they are used below.
        super.onPause();

        // スリープ防止用の設定の解除
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // ボリューム設定を元に戻す
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    // ライフサイクルメソッドの実装
    @Override
    protected void onStop() {
        super.onStop();
    }

    // ライフサイクルメソッドの実装
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only unbinds; the started service and its loop keep running unless they are stopped
        // through the menu.
        unbindService(serviceConnection);
        unregisterReceiver(receiver);
    }

    // ライフサイクルメソッドの実装
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    // メニュー表示の為のメソッドの実装
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item ids 1 to 6 are the values switched on in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, "止める"); // メニュー項目1
        menu.add(Menu.NONE, 2, Menu.NONE, "停止"); // メニュー項目2
        menu.add(Menu.NONE, 3, Menu.NONE, "終了"); // メニュー項目3
        menu.add(Menu.NONE, 4, Menu.NONE, "解除"); // メニュー項目4
        menu.add(Menu.NONE, 5, Menu.NONE, "実行"); // メニュー項目5
        menu.add(Menu.NONE, 6, Menu.NONE, "閉じる"); // メニュー項目6

        return true;
    }

    //  メニューが選択された時の処理
    @Override public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {

            // 選択されたメニューによって処理を分ける
            case 1:

                // 次の処理の前にステータスをリセット(処理の区切りを付ける)
                stopFlg = false;

                return true;

            case 2:

                // True only if the previous selection was item 4. The loop flag is lowered before
                // stopSelf, so the thread exits after its current pass.
                if (stopFlg) {

                    // スレッド停止用のフラグを下げる
                    mainService.setThreadLoopFlg(false) ;

                    // サービスのストップ
                    mainService.stopSelf();

                    // アクティビティの終了
                    finish();

                }

                // 次の処理の前にステータスをリセット(処理の区切りを付ける)
                stopFlg = false;

                return true;

            case 3:

                // 次の処理の前にステータスをリセット(処理の区切りを付ける)
                stopFlg = false;

                return true;

            case 4:

                // 停止処理の解除処理の状態をステータスに保持
                stopFlg = true;

                return true;

            case 5:

                // 次の処理の前にステータスをリセット(処理の区切りを付ける)
                stopFlg = false;

                return true;

            case 6:

                // 次の処理の前にステータスをリセット(処理の区切りを付ける)
                stopFlg = false;

                return true;

            default:

        }

        return true;

    }

    // オプションメニュー表示の為の処理の実装
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return true;
    }

    /**
     * サービスから色データを受信して背景色を変えるクラス
     */
    private class AlertMainReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // 色データ受信
            color = intent.getIntExtra(MainService.DATA, 0);

            // Index 0 gives magenta, 1 yellow and 2 red; any other value leaves the background as
            // it was. A missing extra reads as 0.
            switch (color) {

                case 0:

                    layout.setBackgroundColor(Color.rgb(255, 0, 255));

                    break;

                case 1:

                    layout.setBackgroundColor(Color.rgb(255, 255, 0));

                    break;

                case 2:

                    layout.setBackgroundColor(Color.rgb(255, 0, 0));

                    break;

            }

        }

    }

}
