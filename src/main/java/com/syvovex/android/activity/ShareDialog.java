/*
 * Shows a three-cell grid dialog that shares a web link to a WeChat chat or to WeChat Moments, or
 * copies it to the clipboard. Only the one-argument constructor builds the layout and the grid,
 * and bindEvent needs that grid. The order of use is: construct, call bindEvent(activity), set
 * url, title and description, then show. A tap builds a WeChat web-page message from these public
 * fields and sends it, or copies url, then dismisses the dialog.
 */
package com.syvovex.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.syvovex.android.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareDialog extends Dialog {

    /**
     * Read when a cell is tapped, not when bindEvent runs. The copy cell calls trim on it, so it
     * must be non-null by then.
     */
    public String url;
    public String title;
    public String description;
    private GridView gridview;
    /**
     * Each entry is {drawable id, string id}. Entry order fixes the grid positions 0, 1 and 2 that
     * the click switch matches.
     */
    private List<int[]> griditem=new ArrayList<int[]>();
    private IWXAPI iwxapi;

    {
        // The instance initializer runs before any constructor body, so the list is filled before
        // initGrid reads it.
        griditem.add(new int[]{R.drawable.share_friend, R.string.share_title_friend});
        griditem.add(new int[]{R.drawable.share_timeline, R.string.share_title_timeline});
        griditem.add(new int[]{R.drawable.share_urlcopy, R.string.share_title_urlcopy});
    }

    public ShareDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public ShareDialog(Context context, int theme) {
        super(context, theme);
    }

    public ShareDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share);
        setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND); //模糊背景
        lp.dimAmount = 0.1f;//背景透明度
        initGrid();
    }

    private void initGrid(){
        List<Map<String, Object>> data_list = new ArrayList<Map<String, Object>>();
        for(int[] s: griditem){
            Map<String,Object> map=new HashMap<String, Object>();
            map.put("image", s[0]);
            map.put("title",getContext().getString(s[1]));
            data_list.add(map);
        }
        // The from and to arrays pair by index: "title" fills item_text and "image" fills
        // item_image.
        SimpleAdapter sim_adapter=new SimpleAdapter(getContext(),data_list,R.layout.item_share,new String[]{"title","image"},new int[]{R.id.item_text,R.id.item_image});
        gridview=(GridView) findViewById(R.id.mygridview);
        gridview.setAdapter(sim_adapter);
    }

    public void bindEvent(final Activity activity) {
        setOwnerActivity(activity);
        // Created on each bindEvent call. registerApp is repeated on every tap before sending.
        iwxapi = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", false);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                iwxapi.registerApp("YOUR_WECHAT_APP_ID");
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                // Moments (position 1) uses description as its title; chat and copy use title.
                // With title "A" and description "B", Moments shows "B" and chat shows "A".
                msg.title = position==1?description:title;
                msg.description = description;
                // Any failure while making the thumbnail is swallowed, and the message is still
                // sent without an image.
                try{
                    Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.logo_120);
                    // The logo is scaled to 120x120, and the source bitmap is recycled once the
                    // scaled copy exists.
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
                    bmp.recycle();
                    msg.setThumbImage(thumbBmp);
                }catch (Exception e){}
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The current time in milliseconds serves as the request's transaction tag.
                req.transaction = String.valueOf(System.currentTimeMillis());
                req.message = msg;
                switch (position) {
                    case 0:
                        //微信好友
                        req.scene = SendMessageToWX.Req.WXSceneSession;
                        iwxapi.sendReq(req);
                        break;
                    case 1:
                        //微信朋友圈
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                        iwxapi.sendReq(req);
                        break;
                    case 2:
                        //复制
                        ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(url.trim());
                        Toast.makeText(getContext(),"复制成功,请浏览器粘贴中打开!",Toast.LENGTH_SHORT).show();
                        break;
                }
                // The dialog closes after every tap, whichever cell was chosen.
                dismiss();
            }
        });
    }
}
