/*
 * Shows one tracked delivery, loaded from the local database by the "trackId" extra, as a list of
 * status rows, and lets the user refresh it from the network, mark it signed or unsigned, delete
 * it or share it. onCreate wires the views and buttons, then setDetail fills them and flashArrow
 * starts a background loop that toggles the first row's icon every half second. The shared isRun
 * flag ends that loop: signing, a signed delivery in setDetail and onDestroy each clear it, while
 * unsigning sets it again and starts a new loop. Refresh first asks the network whether a captcha
 * is needed, then updates, saves and redraws.
 */
package com.dortalix.deliverycoming;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adview.AdViewLayout;
import com.mobclick.android.MobclickAgent;
import com.dortalix.deliverycoming.data.Configure;
import com.dortalix.deliverycoming.db.DeliveryDb;
import com.dortalix.deliverycoming.modle.DeliveryDetail;
import com.dortalix.deliverycoming.modle.DeliveryInfo;
import com.dortalix.deliverycoming.modle.NotificationCenter;
import com.dortalix.deliverycoming.net.HttpClient;
import com.dortalix.deliverycoming.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class DeliveryDetailActivity extends Activity {

    /**
     * Database id of the shown delivery; it is -1 when the launching intent carries no "trackId"
     * extra, and setDetail then draws nothing.
     */
    private int mTrackId;
    private TextView t_delivery_company;
    private TextView t_delivery_number;
    private LinearLayout Layout_status_area;

    DeliveryDb db;
    DeliveryInfo delivery;

    private RelativeLayout layout_detail_content;
    /**
     * One toast is reused for every refresh result, so a new message replaces the text of the last
     * one rather than queueing another.
     */
    private Toast toast;
    private TextView t_title;
    private ImageView img_sign;
    /**
     * Icon of the newest status row, set by setDetail from the first row; it stays null while no
     * rows have been drawn, so the blink loop and the sign handler check it before use.
     */
    private ImageView img_latest_status;
    private Button b_refresh;

    /**
     * Read by the blink loop on its own thread on every pass; once false the loop returns, so
     * flashArrow must be called again to resume blinking.
     */
    boolean isRun = true;

    boolean isInUpdate = false;

    /**
     * True when opened from the notification bar; the notification is then left in place and Back
     * returns to the list instead of just closing.
     */
    boolean from_notice = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An ad position index of 0 selects delivery_detail and any other value selects
        // delivery_detail_bottom; the view ids looked up below are read from whichever was chosen.
        if (Configure.getInstance(this).getAdPositionIndex() == 0) {
            setContentView(R.layout.delivery_detail);
        } else {
            setContentView(R.layout.delivery_detail_bottom);
        }
        toast = Toast.makeText(this, getString(R.string.noupdate), Toast.LENGTH_SHORT);

        t_delivery_number = (TextView) findViewById(R.id.delivery_number);
        t_delivery_company = (TextView) findViewById(R.id.delivery_company);
        Layout_status_area = (LinearLayout) findViewById(R.id.status_area);

        layout_detail_content = (RelativeLayout) findViewById(R.id.detail_content);

        t_title = (TextView) findViewById(R.id.t_title);
        img_sign = (ImageView) findViewById(R.id.img_sign);
        b_refresh = (Button) findViewById(R.id.b_refresh);

        Intent i_from = getIntent();
        mTrackId = i_from.getIntExtra("trackId", -1);

        Logger.d("***", "id " + mTrackId);

        String from_activity = i_from.getStringExtra("ACTIVITY_NAME_KEY");

        if (from_activity != null && from_activity.equals("notification")) { // start from notification bar
            from_notice = true;
        } else {
            // Opened from inside the app, so any pending notification for this delivery is cleared
            // here.
            NotificationCenter.getNotificationCenter(this).removeNotification(mTrackId);
        }

        db = DeliveryDb.getDb(this);

        // Loaded before the handlers and setDetail, which all read this field; setDetail returns
        // early if it is null.
        delivery = db.getDelivery(mTrackId);
        registerButtonSign();
        registerButtonRefresh();
        setDetail();
        // Started after setDetail so the first row's icon is normally already set; the loop also
        // copes with it still being null.
        flashArrow();

        initAd();
    }

    private void initAd() {
        // Only a layout that contains an adLayout container gets the ad view; otherwise nothing is
        // added.
        LinearLayout layout = (LinearLayout) findViewById(R.id.adLayout);
        if (layout != null) {
            AdViewLayout adViewLayout = new AdViewLayout(this,
                    "YOUR_ADVIEW_SDK_KEY");
            RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layout.addView(adViewLayout, adViewLayoutParams);
            layout.invalidate();
        }
    }

    public void flashArrow() {
        AsyncTask<Integer, Integer, Integer> blink = new AsyncTask<Integer, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Integer... params) {
                int index = 0;
                while (isRun) {
                    if (img_latest_status != null) {
                        // Alternates 1, 0, 1, 0: from 0 the pre-increment gives 1 and 1 % 2 is 1,
                        // then the next pass gives 2 % 2, which is 0.
                        index = ++index % 2;
                        publishProgress(index);
                    }
                    // Also waits while there is no status to blink yet, instead of spinning.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // Runs on the UI thread: 0 shows status_arrow and 1 shows status_arrow2, so the
                // first published frame is status_arrow2.
                if (values[0] == 0) {
                    img_latest_status.setBackgroundResource(R.drawable.status_arrow);
                } else {
                    img_latest_status.setBackgroundResource(R.drawable.status_arrow2);
                }
                super.onProgressUpdate(values);
            }

        };
        // From API 11, execute() shares one serial queue, which this endless loop would hold
        // against the refresh tasks, so it gets a pooled thread of its own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            blink.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            blink.execute();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the blink loop before the database is closed; the loop ends within one 500 ms
        // sleep.
        isRun = false;
        db.close();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * setup refresh button
     */

    private void registerButtonRefresh() {
        b_refresh.setOnClickListener(new View.OnClickListener() {
            // Kept on the listener so both the captcha path and the direct update path can dismiss
            // the same dialog.
            ProgressDialog pd;

            @Override
            public void onClick(View v) {
                pd = new ProgressDialog(DeliveryDetailActivity.this);
                pd.cancel();
                pd.setMessage("正在更新...");
                pd.show();

                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        isInUpdate = true;
                        // Runs off the UI thread; whether an image comes back decides which path
                        // onPostExecute takes.
                        return HttpClient.newInstance().checkValicode(delivery);
                    }

                    @Override
                    protected void onPostExecute(final Bitmap result) {
                        // 返回非空的bitmap说明该物流单号需要输入验证码
                        if (result != null) {
                            // The spinner closes before the captcha dialog opens, so the update
                            // that follows the typed code runs without one.
                            pd.dismiss();
                            AlertDialog.Builder b = new AlertDialog.Builder(DeliveryDetailActivity.this);

                            // 需要在这里显示验证码图片,所以需要在这里构造对应的view
                            final LinearLayout ll = new LinearLayout(DeliveryDetailActivity.this);
                            ll.setOrientation(LinearLayout.VERTICAL);
                            ll.setGravity(Gravity.CENTER);

                            final ImageView iv = new ImageView(DeliveryDetailActivity.this);
                            iv.setImageBitmap(result);
                            ll.addView(iv);

                            final EditText et = new EditText(DeliveryDetailActivity.this);
                            // The input box is 200 pixels wide and sits under the captcha image in
                            // the vertical layout.
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(200,
                                    LinearLayout.LayoutParams.FILL_PARENT);
                            et.setLayoutParams(lp);
                            ll.addView(et);

                            b.setTitle("请输入验证码").setView(ll);
                            b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The network call can't run on the UI thread, so the OK click
                                    // starts a plain thread that passes the typed text as the
                                    // captcha.
                                    new Thread() {
                                        public void run() {

                                            // 将用户输入的验证码传给HttpClient
                                            final boolean updated = HttpClient.newInstance()
                                                    .updateDeliveryDetails(delivery, et.getText().toString());

                                            if (updated) {
                                                db.update(delivery);
                                            }

                                            // views may only be touched on the UI thread
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (updated) {
                                                        // Unlike the path without a captcha, delivery is not
                                                        // reloaded from the database here; the redraw uses
                                                        // the same object the update call was given, and row
                                                        // 0 is read as the newest status.
                                                        setDetail();
                                                        toast.setText("最新状态:"
                                                                + delivery.getDetail().get(0).getStatus());
                                                        toast.show();
                                                    } else {
                                                        toast.setText(R.string.noupdate);
                                                        toast.show();
                                                    }
                                                }
                                            });
                                        }
                                    }.start();
                                }
                            });
                            b.create().show();
                        } else {
                            // Without a captcha the update runs in a second task, passing null in
                            // place of a code.
                            AsyncTask<Void, Void, Boolean> request = new AsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Void... params) {

                                    boolean updated = HttpClient.newInstance()
                                            .updateDeliveryDetails(delivery, null);

                                    if (updated) {
                                        db.update(delivery);
                                    }
                                    // Reloaded from the database whether or not the update changed
                                    // anything, so the redraw and toast show the stored state.
                                    delivery = db.getDelivery(mTrackId);
                                    return updated;
                                }

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    super.onPostExecute(result);
                                    if (result) {
                                        setDetail();
                                        toast.setText("最新状态:"
                                                + delivery.getDetail().get(0).getStatus());
                                        toast.show();
                                    } else {
                                        toast.setText(R.string.noupdate);
                                        toast.show();
                                    }

                                    // Dismissed on both outcomes, after the toast has been set.
                                    pd.dismiss();
                                }
                            };

                            request.execute();
                        }
                    }
                }.execute();
            }
        });
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Back from a notification-launched screen opens the list activity, moving an existing
        // instance to the front rather than stacking a new one, then finishes; false is returned
        // without calling the default Back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && from_notice) {
            Intent to_list = new Intent(this, DeliveryComingActivity.class);
            to_list.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(to_list);
            finish();
            ret = false;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    private void registerButtonSign() {
        img_sign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DeliveryDetailActivity.this);
                // The dialog text follows the current state: the sign prompt when unsigned, the
                // unsign prompt when signed.
                if (!delivery.isSigned()) {
                    builder.setTitle(R.string.dialog_sign_title).setMessage(
                            R.string.dialog_sign_info);
                } else {
                    builder.setTitle(R.string.dialog_unsign_title).setMessage(
                            R.string.dialog_unsign_info);
                }
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (!delivery.isSigned()) {
                            // Signing stores 1, stops the blink loop, freezes the newest icon on
                            // status_arrow2 and hides refresh, matching what setDetail shows for a
                            // signed delivery.
                            db.updateSigned(mTrackId, 1);
                            delivery.setSigned(true);
                            isRun = false;
                            if (img_latest_status != null) {
                                img_latest_status.setBackgroundResource(R.drawable.status_arrow2);
                            }
                            img_sign.setImageResource(R.drawable.signed);
                            b_refresh.setVisibility(View.GONE);
                        } else {
                            db.updateSigned(mTrackId, 0);
                            delivery.setSigned(false);

                            if (img_latest_status != null) {
                                img_latest_status.setBackgroundResource(R.drawable.status_arrow);
                            }

                            img_sign.setImageResource(R.drawable.drawing_pen);
                            b_refresh.setVisibility(View.VISIBLE);
                            // Unsigning restores the unsigned look and restarts the blink; isRun
                            // has to be true before flashArrow, or the new loop would exit on its
                            // first check.
                            isRun = true;
                            flashArrow();
                        }
                    }
                });
                builder.setNegativeButton(R.string.button_cancel, null);
                builder.create().show();
            }
        });
    }

    /**
     * setup detail
     */
    private void setDetail() {
        // Nothing is drawn when the id was missing or no delivery was found; the views keep their
        // layout defaults.
        if (mTrackId < 0 || delivery == null) {
            return;
        }
        t_delivery_number.setText(getText(R.string.t_nu) + delivery.getExpressNu());
        t_delivery_company.setText(getText(R.string.t_com) + delivery.getExpComName());

        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

        // set background account to the color
        switch (delivery.getColor()) {
            case DeliveryInfo.COLOR_BLUE:
                layout_detail_content.setBackgroundResource(R.drawable.bg_blue);
                break;
            case DeliveryInfo.COLOR_YELLOW:
                layout_detail_content.setBackgroundResource(R.drawable.bg_yellow);
                break;
            case DeliveryInfo.COLOR_GREEN:
                layout_detail_content.setBackgroundResource(R.drawable.bg_green);
                break;
        }
        t_title.setText(delivery.getName());

        ArrayList<DeliveryDetail> detail = delivery.getDetail();

        // Old rows are cleared first so a refresh rebuilds the list instead of appending to it.
        Layout_status_area.removeAllViews();
        if (detail != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            LinearLayout statusLayout;
            // add detail status
            for (int i = 0; i < detail.size(); i++) {
                statusLayout = (LinearLayout) inflater.inflate(R.layout.detail_status_item, null);
                ((ImageView) statusLayout.findViewById(R.id.img_icon))
                        .setBackgroundResource(R.drawable.status_arrow);// arr
                // Row 0 is treated as the newest status, and its icon is the one the blink loop
                // toggles.
                if (i == 0) {
                    img_latest_status = (ImageView) statusLayout.findViewById(R.id.img_icon);
                }
                ((TextView) statusLayout.findViewById(R.id.t_date)).setText(detail.get(i).getTime()
                        .replaceAll(" {2,}", " ")); // date
                ((TextView) statusLayout.findViewById(R.id.t_status)).setText(detail.get(i)
                        .getStatus().replaceAll(" {2,}", " ")); // status
                Layout_status_area.addView(statusLayout);
            }

        } else {
            // A missing detail list shows a single message row, while an empty list leaves the
            // area blank.
            TextView t_status = new TextView(this);
            t_status.setText(getResources().getString(R.string.delivery_msg_noStatus));
            Layout_status_area.addView(t_status);
        }

        // A signed delivery stops blinking and hides refresh; an unsigned one leaves the flag and
        // button as they were.
        if (delivery.isSigned()) {
            img_sign.setImageResource(R.drawable.signed);
            b_refresh.setVisibility(View.GONE);
            isRun = false;
            if (img_latest_status != null) {
                img_latest_status.setBackgroundResource(R.drawable.status_arrow2);
            }
        }
    }

    /**
     * button menu //share // delete
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem itemDelete = menu.add(R.string.menu_delete);
        itemDelete.setIcon(R.drawable.icon_del);
        MenuItem itemShare = menu.add(R.string.menu_share);
        itemShare.setIcon(R.drawable.icon_share);

        // delete
        itemDelete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DeliveryDetailActivity.this);
                builder.setTitle(R.string.dialog_delete_title).setMessage(R.string.dialog_delete_info);
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        DeliveryDetailActivity.this.finish();
                        db.delete(mTrackId);
                    }
                });
                builder.setNegativeButton(R.string.button_cancel, null);
                builder.create().show();
                // Returning false lets the menu continue its normal handling of the item after the
                // dialog is shown.
                return false;
            }
        });
        // share
        itemShare.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            // Holds the choice made in the share dialog, 0 for SMS and 1 for email; it lives on
            // the listener, so it keeps its value between openings of the menu.
            int index = 0;

            public boolean onMenuItemClick(MenuItem item) {
                // With no latest status there is nothing to share, so a toast is shown instead of
                // the dialog.
                final String status = delivery.getLatestStatus();
                if (TextUtils.isEmpty(status)) {
                    Toast.makeText(getApplicationContext(), R.string.t_share_noinfo,
                            Toast.LENGTH_LONG).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DeliveryDetailActivity.this);
                    builder.setSingleChoiceItems(new CharSequence[] {
                            getText(R.string.t_share_sms), getText(R.string.t_share_email)
                    }, 0, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            index = which;
                        }
                    });
                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (index == 0) { // 短信
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The SMS text is the delivery name, a newline, then the latest
                                // status.
                                intent.putExtra("sms_body", new StringBuilder()
                                        .append(delivery.getName()).append("\n").append(status)
                                        .toString());
                                intent.setType("vnd.android-dir/mms-sms");
                                startActivity(intent);
                            } else if (index == 1) { // 邮件
                                Intent intent = new Intent(Intent.ACTION_SENDTO,
                                        Uri.parse("mailto:"));
                                // The email body lists every status, one per line, with spaces
                                // collapsed as on screen; the subject is the delivery name.
                                String body = "";
                                ArrayList<DeliveryDetail> al = delivery.getDetail();
                                for (DeliveryDetail item : al) {
                                    body += item.getStatus().replaceAll(" {2,}", " ") + "\n";
                                }
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                                intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                                        delivery.getName());
                                startActivity(intent);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.button_cancel, null);
                    builder.create().show();
                }
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }
}
