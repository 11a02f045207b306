/*
 * Lets the user type or load a text and post it as notifications, either whole or cut into pieces
 * of a set length. On a send click, the "msg_split" preference decides the mode. If it is
 * positive, a dialog asks for the first piece, the piece count and the delay, and passes them to
 * SendTask; otherwise SendTask posts the whole text. SendTask runs in the background behind a
 * modal progress dialog, whose cancel button only sets the shared cancelled flag that the loop
 * checks before each piece. The edited text is saved to preferences on pause.
 */
package com.x1y9.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.x1y9.app.util.StreamUtils;
import com.x1y9.app.util.TextUtils;
import com.x1y9.app.util.UiUtils;
import com.x1y9.band.R;

import java.io.InputStream;

public class MainActivity extends Activity implements View.OnClickListener {

    private final int SELECT_FILE = 1;
    private ProgressDialog progressDialog;
    private EditText inputEdit;
    /**
     * Set by the progress dialog's cancel button and cleared when each send starts; the background
     * loop reads it between pieces.
     */
    private boolean cancelled;
    /**
     * Piece length in characters, read again on each send click; zero or less means the text is
     * sent whole.
     */
    private int splitLength;
    /**
     * True once the text has changed since the last save; onPause writes the text only then.
     */
    private boolean edited;
    private PowerManager powerManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
        powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		findViewById(R.id.main_send).setOnClickListener(this);
        findViewById(R.id.main_load).setOnClickListener(this);
        progressDialog = new ProgressDialog(this);
        // Back and outside touches cannot close it, so the negative button is the only way to stop
        // a send.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(android.R.string.cancel), (dialog, which) -> cancelled = true);
        inputEdit = findViewById(R.id.main_edit);
        inputEdit.setText(App.getAppPreferences().getString("main_edit", getString(R.string.how_work)));
        // The watcher is added after setText, so restoring the saved text does not count as an
        // edit.
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                edited = true;
            }
        });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.setting:
                startActivity(new Intent(this, SettingActivity.class));
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
	public void onClick(View v) {
        if (v.getId() == R.id.main_send)
        {
            // An empty or unparsable value gives 0, which selects whole-text sending.
            splitLength = TextUtils.parseInt(App.getAppPreferences().getString("msg_split", ""));
            String text = inputEdit.getText().toString();
            if (text.length() > 0) {
                if (splitLength > 0) {
                    View dialogview = getLayoutInflater().inflate(R.layout.dialog_send, null);
                    EditText editFrom = dialogview.findViewById(R.id.send_from);
                    editFrom.setText("" + App.getAppPreferences().getInt("page_from", 1));
                    EditText editItems = dialogview.findViewById(R.id.send_items);
                    editItems.setText("" + App.getAppPreferences().getInt("page_size", 10));
                    EditText editDelay = dialogview.findViewById(R.id.item_delay);
                    editDelay.setText("" + App.getAppPreferences().getInt("page_delay", 50));
                    TextView textview = dialogview.findViewById(R.id.send_desc);
                    // The piece count is a ceiling division: 25 characters with a length of 10
                    // give (25-1)/10+1 = 3.
                    textview.setText(getString(R.string.send_desc, (text.length() - 1) / splitLength + 1));
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // Empty or non-numeric fields arrive as 0. The task turns a start of 0 into
                    // the first piece, but a count of 0 sends nothing.
                    builder.setView(dialogview)
                            .setPositiveButton(android.R.string.yes, (dialog, id) -> new SendTask().execute(TextUtils.parseInt(editFrom.getText()), TextUtils.parseInt(editItems.getText()), TextUtils.parseInt(editDelay.getText())))
                            .show();
                } else {
                    new SendTask().execute();
                }
            }
        }
        else if (v.getId() == R.id.main_load){
            startActivityForResult(UiUtils.createOpenIntent(Intent.ACTION_GET_CONTENT, "*/*"), SELECT_FILE);
        }
	}

    @Override
    protected void onPause() {
        super.onPause();
        if (edited) {
            Log.d("bandlog", "save edittext");
            edited = false;
            //save edit content
            App.getAppPreferences().edit().putString("main_edit", inputEdit.getText().toString()).apply();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode==RESULT_OK){
            if (data!=null) {
                if (requestCode == SELECT_FILE) {//选择文件
                    // The whole file is read into memory and its encoding is guessed. Any
                    // exception while opening, reading or decoding shows the load-error message
                    // and leaves the text as it was.
                    try (InputStream inputStream = this.getContentResolver().openInputStream(data.getData())) {
                        inputEdit.setText(UiUtils.decodeText(StreamUtils.readAll(inputStream)));
                    } catch (Exception e){
                        UiUtils.showMessage(this, this.getString(R.string.load_error));
                    }
                }
            }
        }
    }

    /**
     * Raw AsyncTask. When params are given, they are the 1-based first piece, the piece count and
     * the delay in milliseconds; progress values are status strings.
     */
    private class SendTask extends AsyncTask {

        private String text;

        @Override protected void onPreExecute()
        {
            super.onPreExecute();
            cancelled = false;
            // The text is captured on the UI thread before the work starts, so edits made during a
            // send do not change what is posted.
            text = inputEdit.getText().toString();
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Object[] params) {
            // Send
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "band:wakelock");
            try
            {
                if (splitLength > 0) {
                    // The wake lock keeps the CPU running through the waits between pieces. It is
                    // taken only for split sends, and a failure to take it is ignored.
                    try{wakeLock.acquire();}catch (Throwable e){}
                    // Stores the dialog values as next time's defaults; commit writes
                    // synchronously, here on the background thread.
                    App.getAppPreferences().edit().putInt("page_from", (int) params[0])
                            .putInt("page_size", (int) params[1])
                            .putInt("page_delay", (int) params[2])
                            .commit();
                    // Example: 25 characters, length 10, from 2, count 5 give start 1, count 3 and
                    // end min(6,3)=3, so pieces 2 and 3 are posted.
                    int start = Math.max(0, (int) params[0] - 1);
                    int count = (text.length() - 1) / splitLength + 1;
                    int end = Math.min((int) params[1] + start, count);
                    for (int i = start; i < end; i++) {
                        if (cancelled) break;
                        // Shows the 1-based number of the piece being posted and how many remain
                        // after it.
                        publishProgress(getString(R.string.sending_msg, i + 1, end - i - 1));
                        // The last piece may be shorter: with 25 characters, length 10 and i=2, it
                        // covers characters 20 to 25.
                        String sendText = text.substring(splitLength * i, Math.min((i + 1) * splitLength, text.length()));
                        App.showNotification(sendText, i + 1);
                        // There is no wait after the last piece.
                        if (i < end - 1) {
                            Thread.sleep((int) params[2]);
                        }
                    }
                }else{
                    App.showNotification(text, 0);
                }
            }
            catch (Throwable e){
                // Any failure, an interrupted sleep included, ends the send early and is only
                // logged.
                Log.d("bandlog", "send error:"+e.getMessage());
            }
            try{
                // Runs after the try for normal ends, cancels and errors alike; isHeld covers the
                // whole-text path, where the lock was never acquired.
                if (wakeLock.isHeld()) wakeLock.release();
            }
            catch (Throwable e){}
            return null;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);
            progressDialog.hide();
        }

        @Override
        protected void onProgressUpdate(Object[] values)
        {
            String s = (String) values[0];
            progressDialog.setMessage(s);
        }
    }

}
