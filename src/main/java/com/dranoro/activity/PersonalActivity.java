/*
 * Shows the user's profile screen: name, age and a round avatar, a set of rows that open other
 * screens, and a BLE status icon, all tinted by the theme held in MyApplication.color. onCreate
 * finds the views, applies the theme, registers a receiver for theme, disconnect and name-refresh
 * broadcasts, and posts a runnable that sizes the avatar once layout has measured the views.
 * Tapping the avatar opens ChangeHeadActivity for a result; a returned temp image is shown,
 * announced by broadcast and uploaded by sendHead as a multipart post. onResume re-reads the
 * profile and two row labels, and onDestroy unregisters the receiver.
 */
package com.dranoro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranoro.MyApplication;
import com.dranoro.R;
import com.dranoro.ThemeColor;
import com.dranoro.URLs;
import com.dranoro.util.ClickUtil;
import com.dranoro.util.FileUtil;
import com.dranoro.util.LanguageUtil;
import com.dranoro.util.ScreenUtil;
import com.dranoro.util.SharePreferenceUtil;
import com.dranoro.view.CircularImage;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;

/**
 * Handles its clickable rows itself through onClick, switching on the view id, so each listener
 * set in onCreate passes this activity.
 */
public class PersonalActivity extends Activity implements View.OnClickListener
{
    /**
     * Views looked up once in onCreate and kept for setColor, setBleImg, the receiver and the
     * result handler; they are null until setContentView and findViewById have run, so none of
     * those methods may be called earlier.
     */
    private ImageView img_title,img_setting,img_1,img_2,img_3,img_4,img_ble;
    private RelativeLayout relative_head,title_1;
    /**
     * Avatar view; its bitmap comes from the temp head, a saved file for the user's headUrl, or
     * the default drawable.
     */
    private CircularImage img_head;
    private TextView txt_1,txt_2,txt_3,txt_4,txt_name,txt_age;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout below is inflated after the saved language has
        // been applied; onResume repeats the call.
        LanguageUtil.switchLanguage(this, SharePreferenceUtil.getLanguage(this));

        setContentView(R.layout.activity_personal);
        img_setting = (ImageView) findViewById(R.id.img_setting);
        // Placeholder only: setColor below replaces it with the themed back icon.
        img_setting.setImageResource(R.drawable.back);
        ((RelativeLayout) findViewById(R.id.relative_title_1eft)).setOnClickListener(this);
        img_ble = (ImageView) findViewById(R.id.img_ble);
        ((RelativeLayout) findViewById(R.id.relative_title_right)).setOnClickListener(this);

        // Connected shows the themed icon from setBleImg; otherwise the plain ble_c icon, which
        // the receiver also uses on disconnect.
        if(MyApplication.isConnected)
            setBleImg();
        else
            img_ble.setImageResource(R.drawable.ble_c);

        img_title = (ImageView) findViewById(R.id.img_title);

    	((RelativeLayout) findViewById(R.id.relative_1)).setOnClickListener(this);
    	((RelativeLayout) findViewById(R.id.relative_2)).setOnClickListener(this);
    	((RelativeLayout) findViewById(R.id.relative_3)).setOnClickListener(this);
    	((RelativeLayout) findViewById(R.id.relative_4)).setOnClickListener(this);

    	txt_1 = (TextView) findViewById(R.id.txt_1);
        txt_2 = (TextView) findViewById(R.id.txt_2);
        txt_3 = (TextView) findViewById(R.id.txt_3);
        txt_4 = (TextView) findViewById(R.id.txt_4);
        img_4 = (ImageView) findViewById(R.id.img_4);

    	img_1 = (ImageView) findViewById(R.id.img_1);
    	img_2 = (ImageView) findViewById(R.id.img_2);
    	img_3 = (ImageView) findViewById(R.id.img_3);

        title_1 = (RelativeLayout) findViewById(R.id.title_1);
    	relative_head = (RelativeLayout) findViewById(R.id.relative_head);
        relative_head.setOnClickListener(this);
    	img_head = (CircularImage) findViewById(R.id.img_head);
        txt_name = (TextView) findViewById(R.id.txt_name);
        txt_age = (TextView) findViewById(R.id.txt_age);
        // With no user loaded, name and age keep the layout's text. A null name falls back to the
        // app name; age is shown as the age value followed by the sui string.
        if(MyApplication.user != null){
            if (MyApplication.user.name!=null){
                txt_name.setText(MyApplication.user.name);
            }else {
                txt_name.setText(R.string.app_name);
            }
            txt_age.setText(MyApplication.user.age+getResources().getString(R.string.sui));
        }
    	// Called after every view it touches has been found; moving it above the lookups would hit
    	// null fields.
    	setColor();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dranoro.change_color");
        filter.addAction("com.dranoro.ble_disconnected");
        filter.addAction("com.dranoro.fresh_user_name");
        // Registered here and removed in onDestroy; the two must stay paired, because
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and leaving it registered keeps the activity referenced after it is
        // destroyed.
        registerReceiver(mReceiver, filter);

        // Size the avatar once the layout has been measured
        txt_name.post(new Runnable() {

            @Override
            public void run() {
                // Measured heights are still zero while onCreate runs; running from the view's
                // message queue defers this until after the first layout pass, so title_1 and
                // txt_name report real sizes.
                DisplayMetrics dm = ScreenUtil.getScreenData(PersonalActivity.this);
                int titleHeight = title_1.getMeasuredHeight();
                int txt_nameHeight = txt_name.getMeasuredHeight();
                // Five fourteenths of the screen height, less two title heights and the name's
                // height; multiplying before dividing keeps integer precision. Example: a 1920 px
                // screen gives 1920*5/14 = 685, minus 2*120 for the title and 60 for the name
                // leaves 385 px for both width and height.
                int headSize = dm.heightPixels * 5/14 - titleHeight * 2 - txt_nameHeight;
                // The container and the image get the same square size so the image matches its
                // themed background.
                ViewGroup.LayoutParams params = relative_head.getLayoutParams();
                params.height = headSize;
                params.width = headSize;
                relative_head.setLayoutParams(params);
                params = img_head.getLayoutParams();
                params.height = headSize;
                params.width = headSize;
                img_head.setLayoutParams(params);
                // Avatar precedence: a temp head wins, then a saved file for the user's headUrl,
                // then the default person_1 drawable.
                Bitmap tempBitmap = FileUtil.getTempHead();
                if(tempBitmap != null)
                {
                    img_head.setImageBitmap(tempBitmap);
                }
                else
                {
                    // An empty headUrl or the literal text "null" counts as no avatar, the same as
                    // a null user or null URL.
                    if(MyApplication.user != null && MyApplication.user.headUrl != null && !MyApplication.user.headUrl.equals("") && !MyApplication.user.headUrl.equals("null"))
                    {
                        // getBitmap takes no URL, so it is read only once isBitmapExist has
                        // reported a file for this headUrl.
                        if(FileUtil.isBitmapExist(MyApplication.user.headUrl))
                        {
                            System.out.println("findInPerson");
                            img_head.setImageBitmap(FileUtil.getBitmap());
                        }
                        else
                            img_head.setImageResource(R.drawable.person_1);
                    }
                    else
                        img_head.setImageResource(R.drawable.person_1);
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        // Runs on first start and on each return from the screens opened in onClick, so profile or
        // language changes made there show without recreating the activity.
        super.onResume();
        LanguageUtil.switchLanguage(this, SharePreferenceUtil.getLanguage(this));
        if(MyApplication.user != null){
            if (MyApplication.user.name!=null){
                txt_name.setText(MyApplication.user.name);
            }else {
                txt_name.setText(R.string.app_name);
            }
            txt_age.setText(MyApplication.user.age+getResources().getString(R.string.sui));
        }
        // Only these two row labels are reloaded; txt_1 and txt_2 keep the text inflated in
        // onCreate.
        txt_3.setText(getResources().getString(R.string.modify_name));
        txt_4.setText(getResources().getString(R.string.choose_language));
        if(MyApplication.user != null){
            if (MyApplication.user.name!=null){
                txt_name.setText(MyApplication.user.name);
            }else {
                txt_name.setText(R.string.app_name);
            }
            txt_age.setText(MyApplication.user.age+getResources().getString(R.string.sui));
        }
    }

    /**
     * Maps MyApplication.color to one set of drawables and a color, and applies it to the back
     * icon, logo, avatar background, the four row labels, the age text and the four arrow icons;
     * the name text is not tinted. A theme added to ThemeColor needs a branch here and in
     * setBleImg, or it falls through to the purple default.
     */
    private void setColor()
    {
        switch(MyApplication.color)
        {
            case ThemeColor.GREEN:
            {
                img_setting.setImageResource(R.drawable.back_g);
                img_title.setImageResource(R.drawable.logo_g);
                relative_head.setBackgroundResource(R.drawable.head_back_g);
                int color = getResources().getColor(R.color.green);
                txt_1.setTextColor(color);
                txt_2.setTextColor(color);
                txt_3.setTextColor(color);
                txt_4.setTextColor(color);
                txt_age.setTextColor(color);
                img_1.setImageResource(R.drawable.enter_g);
                img_2.setImageResource(R.drawable.enter_g);
                img_3.setImageResource(R.drawable.enter_g);
                img_4.setImageResource(R.drawable.enter_g);
                break;
            }
            // PINK and LIGHT_PINK share the pink resources.
            case ThemeColor.PINK:
            case ThemeColor.LIGHT_PINK:
            {
                img_setting.setImageResource(R.drawable.back_p);
                img_title.setImageResource(R.drawable.logo_p);
                relative_head.setBackgroundResource(R.drawable.head_back_p);
                int color = getResources().getColor(R.color.pink);
                txt_1.setTextColor(color);
                txt_2.setTextColor(color);
                txt_3.setTextColor(color);
                txt_4.setTextColor(color);
                txt_age.setTextColor(color);
                img_1.setImageResource(R.drawable.enter_p);
                img_2.setImageResource(R.drawable.enter_p);
                img_3.setImageResource(R.drawable.enter_p);
                img_4.setImageResource(R.drawable.enter_p);
                break;
            }
            case ThemeColor.VIOLET:
            {
                img_setting.setImageResource(R.drawable.back_v);
                img_title.setImageResource(R.drawable.logo_v);
                relative_head.setBackgroundResource(R.drawable.head_back_v);
                int color = getResources().getColor(R.color.violet);
                txt_1.setTextColor(color);
                txt_2.setTextColor(color);
                txt_3.setTextColor(color);
                txt_4.setTextColor(color);
                txt_age.setTextColor(color);
                img_1.setImageResource(R.drawable.enter_v);
                img_2.setImageResource(R.drawable.enter_v);
                img_3.setImageResource(R.drawable.enter_v);
                img_4.setImageResource(R.drawable.enter_v);
                break;
            }
            case ThemeColor.BROWN:
            {
                img_setting.setImageResource(R.drawable.back_b);
                img_title.setImageResource(R.drawable.logo_b);
                relative_head.setBackgroundResource(R.drawable.head_back_b);
                int color = getResources().getColor(R.color.brown);
                txt_1.setTextColor(color);
                txt_2.setTextColor(color);
                txt_3.setTextColor(color);
                txt_4.setTextColor(color);
                txt_age.setTextColor(color);
                img_1.setImageResource(R.drawable.enter_b);
                img_2.setImageResource(R.drawable.enter_b);
                img_3.setImageResource(R.drawable.enter_b);
                img_4.setImageResource(R.drawable.enter_b);
                break;
            }
            case ThemeColor.BLUE:
            {
                img_setting.setImageResource(R.drawable.back_blue);
                img_title.setImageResource(R.drawable.logo_blue);
                relative_head.setBackgroundResource(R.drawable.head_back_blue);
                int color = getResources().getColor(R.color.blue);
                txt_1.setTextColor(color);
                txt_2.setTextColor(color);
                txt_3.setTextColor(color);
                txt_4.setTextColor(color);
                txt_age.setTextColor(color);
                img_1.setImageResource(R.drawable.enter_blue);
                img_2.setImageResource(R.drawable.enter_blue);
                img_3.setImageResource(R.drawable.enter_blue);
                img_4.setImageResource(R.drawable.enter_blue);
                break;
            }
            case ThemeColor.DEEP_RED:
            {
                img_setting.setImageResource(R.drawable.back_dr);
                img_title.setImageResource(R.drawable.logo_dr);
                relative_head.setBackgroundResource(R.drawable.head_back_dr);
                int color = getResources().getColor(R.color.deep_red);
                txt_1.setTextColor(color);
                txt_2.setTextColor(color);
                txt_3.setTextColor(color);
                txt_4.setTextColor(color);
                txt_age.setTextColor(color);
                img_1.setImageResource(R.drawable.enter_dr);
                img_2.setImageResource(R.drawable.enter_dr);
                img_3.setImageResource(R.drawable.enter_dr);
                img_4.setImageResource(R.drawable.enter_dr);
                break;
            }
            // Any value without its own case, DEEP_PURPLE included, gets the purple set.
            default:
            {
                img_setting.setImageResource(R.drawable.back_purple);
                img_title.setImageResource(R.drawable.logo_purple);
                relative_head.setBackgroundResource(R.drawable.head_back_purple);
                int color = getResources().getColor(R.color.c643688);
                txt_1.setTextColor(color);
                txt_2.setTextColor(color);
                txt_3.setTextColor(color);
                txt_4.setTextColor(color);
                txt_age.setTextColor(color);
                img_1.setImageResource(R.drawable.enter_purple);
                img_2.setImageResource(R.drawable.enter_purple);
                img_3.setImageResource(R.drawable.enter_purple);
                img_4.setImageResource(R.drawable.enter_purple);
                break;
            }
        }
    }

    /**
     * Picks the connected BLE icon for the current theme; callers use it only while
     * MyApplication.isConnected is true, since the disconnected icon is set directly elsewhere.
     */
    private void setBleImg()
    {
        switch(MyApplication.color)
        {
            case ThemeColor.GREEN:
            {
                img_ble.setImageResource(R.drawable.ble_o_g);
                break;
            }
            case ThemeColor.PINK:
            case ThemeColor.LIGHT_PINK:
            {
                img_ble.setImageResource(R.drawable.ble_o_p);
                break;
            }
            case ThemeColor.VIOLET:
            {
                img_ble.setImageResource(R.drawable.ble_o_v);
                break;
            }
            case ThemeColor.BROWN:
            {
                img_ble.setImageResource(R.drawable.ble_o_b);
                break;
            }
            case ThemeColor.BLUE:
            {
                img_ble.setImageResource(R.drawable.ble_o_blue);
                break;
            }
            case ThemeColor.DEEP_RED:
            {
                img_ble.setImageResource(R.drawable.ble_o_dr);
                break;
            }
            // DEEP_PURPLE and the default case use the same drawable.
            case ThemeColor.DEEP_PURPLE:
            {
                img_ble.setImageResource(R.drawable.ble_o_purple);
                break;
            }
            default:
            {
                img_ble.setImageResource(R.drawable.ble_o_purple);
                break;
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.relative_1:
                startActivity(new Intent(this, ZNotUseTiePhoneActivity.class));
                break;
            case R.id.relative_2:
                startActivity(new Intent(this, ZNotUsePasswordActivity.class));
                break;
            case R.id.relative_3:
                startActivity(new Intent(this, MaterialActivity.class));
                break;
            case R.id.relative_4:
                startActivity(new Intent(this, LanguageActivity.class));
                break;
            case R.id.relative_head:
                // Request code 1 is what onActivityResult checks for; changing one requires
                // changing the other.
                startActivityForResult(new Intent(this, ChangeHeadActivity.class), 1);
                break;
            case R.id.relative_title_1eft:
                // The left title button closes this screen and returns to the previous activity.
                finish();
                break;
            case R.id.relative_title_right:
                startActivity(new Intent(this, BLEActivity.class));
                break;
            case R.id.txt_start:
            {
                if(ClickUtil.canClick(300))
                    startActivity(new Intent(this, SceneActivity.class));
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result code 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK (-1), so
        // ChangeHeadActivity must return 1 for the new avatar to be picked up. Any other result,
        // or a null temp bitmap, leaves the avatar unchanged and sends nothing.
        if(requestCode == 1 && resultCode == 1)
        {
            Bitmap tempBitmap = FileUtil.getTempHead();
            if(tempBitmap != null)
            {
                img_head.setImageBitmap(tempBitmap);
                // Listeners for fresh_user_head are told before the upload starts, so they update
                // even if the upload later fails.
                Intent intent = new Intent();
                intent.setAction("com.dranoro.fresh_user_head");
                sendBroadcast(intent);
                sendHead();

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uploads the temp avatar file with the user id; with no temp path nothing is sent. The
     * response's msg, when present, is shown as a toast; failures are only printed.
     */
    private void sendHead()
    {
        final String tempPath = FileUtil.getTempPath();
        if(tempPath != null)
        {
            File compressFile = new File(tempPath);
            AjaxParams ajaxParams = new AjaxParams();
            try
            {
                // If adding a parameter throws, including when MyApplication.user is null, the
                // message is printed and the post below still goes out with whatever was added.
                ajaxParams.put("userId", ""+MyApplication.user.id);
                ajaxParams.put("headImg", compressFile);
            }
            catch (Exception e)
            {
                System.out.println("No File!");
            }
            new FinalHttp().post(URLs.CHANGE_HEAD, ajaxParams, new AjaxCallBack<Object>()
            {
                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg)
                {
                    System.out.println(URLs.CHANGE_HEAD);
                    super.onFailure(t, errorNo, strMsg);
                }

                @Override
                public void onSuccess(Object t)
                {
                    super.onSuccess(t);
                    try
                    {
                        // The body is parsed as a JSON object; a body that is not JSON lands in
                        // the catch and shows no toast.
                        JSONObject json= new JSONObject(t.toString());
                        System.out.println(json);
                        // The null fallback means a response without a msg key shows no toast.
                        String msg = json.optString("msg", null);
                        if(msg != null)
                        {
                            Toast.makeText(PersonalActivity.this,msg , Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    /**
     * Created as a field initializer, so it already exists when onCreate registers it; registered
     * without a handler, its callbacks run on the main thread, which lets them touch the views
     * directly.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dranoro.change_color".equals(action))
            {
                // The full theme is reapplied only when needAnimation is true. The BLE icon is
                // retinted on every color change while connected.
                if(intent.getBooleanExtra("needAnimation", false))
                    setColor();
                if(MyApplication.isConnected)
                    setBleImg();
            }
            else if ("com.dranoro.ble_disconnected".equals(action))
            {
                // Set regardless of theme. No action in this filter restores the connected icon
                // except change_color while MyApplication.isConnected is true, or a fresh
                // onCreate.
                img_ble.setImageResource(R.drawable.ble_c);
            }
            else if ("com.dranoro.fresh_user_name".equals(action))
            {
                // Refreshes name and age after another screen changes the profile while this
                // activity is alive in the background.
                txt_name.setText(MyApplication.user.name);
                txt_age.setText(MyApplication.user.age+getResources().getString(R.string.sui));
            }
        }
    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
    }

}
