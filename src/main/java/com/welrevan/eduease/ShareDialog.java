/*
 * Turns a "share:" string into a share sheet: onCreate splits it into message text, target link
 * and an optional image address, writes the app logo as a PNG in the app's pictures folder,
 * exposes it through FileProvider, and may start a thread that swaps in a downloaded image. A
 * button click then hands text, link and image to Weibo, a WeChat chat or timeline, QQ or Qzone,
 * sets mShared, dismisses the dialog and calls the activity's waitShare. The image fields are read
 * by the click handlers and written by the download thread. The QQ SDK result callbacks only log.
 */
package com.welrevan.eduease;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own five share buttons and also serves as the result listener for the QQ and
 * Qzone shares.
 */
public class ShareDialog extends AlertDialog implements View.OnClickListener, IUiListener {
    private final Activity2 mActivity;
    /**
     * The raw string as passed in, still carrying the "share:" prefix and its URI encoding; it is
     * parsed only in onCreate.
     */
    private final String mUrl;
    private Thread mThread;
    /**
     * Content URI of the written PNG, handed to Weibo as EXTRA_STREAM; it stays null until a write
     * succeeds.
     */
    private Uri mImageUri = null;
    private String mMessageText = null;
    private Bitmap mImage = null;
    /**
     * Plain file path of the same PNG, which the QQ and Qzone bundles take instead of a content
     * URI.
     */
    private String mLocalImageUrl = null;
    private String mTargetUrl;
    /**
     * Set by each share path before the dialog is dismissed and read by the download thread to
     * decide whether it may still replace the image.
     */
    private boolean mShared;

    protected ShareDialog(Activity2 activity, String url) {
        super(activity);
        mActivity = activity;
        mUrl = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.shareToWx).setOnClickListener(this);
        findViewById(R.id.shareToTimeline).setOnClickListener(this);
        findViewById(R.id.shareToQq).setOnClickListener(this);
        findViewById(R.id.shareToWeibo).setOnClickListener(this);
        findViewById(R.id.shareToQzone).setOnClickListener(this);

        // Share data is "text|targetUrl[|imageUrl]" after the "share:" prefix
        String shareText = Uri.decode(mUrl.substring("share:".length()));
        // Decoding happens before the split, so an encoded bar inside the text also becomes a
        // separator. For "share:Hi|page|pic" the segments are Hi, page and pic. Split drops
        // trailing empty strings, so "share:Hi|" gives only one segment, and the dialog closes.
        String[] segments = shareText.split("\\|");
        // With no target URL there is nothing to share, so the dialog closes at once, once shown:
        // a dismiss() here in onCreate would come before show() and be lost.
        if (segments.length < 2) {
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
            return;
        }
        mMessageText = segments[0];
        mTargetUrl = segments[1];
        // The logo is the image used when there is no third segment, when the download fails, or
        // when the download finishes too late.
        mImage = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.logo);
        try {
            // The file name is always the same, so the later download overwrites this very file,
            // and every write replaces the previous picture.
            File file = new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "SharePic.png");
            FileOutputStream out = new FileOutputStream(file);
            mImage.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // The authority must match a FileProvider declared for the app, otherwise
            // getUriForFile throws instead of returning a URI.
            mImageUri = FileProvider.getUriForFile(mActivity, "com.welrevan.eduease.fileprovider", file);
            mLocalImageUrl = file.getPath();
        } catch (IOException e) {
            // If the write fails, mImageUri and mLocalImageUrl stay null, and the Weibo, QQ and
            // Qzone shares then carry no usable image, while WeChat still gets a thumbnail from
            // mImage.
            e.printStackTrace();
        }
        // Only a string with exactly three parts starts a download. With four or more parts the
        // extra parts are ignored and the logo stays.
        if (segments.length == 3) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The fetch runs on its own thread because openStream does network I/O,
                        // which Android refuses on the main thread.
                        URL imageUrl = new URL(segments[2]);
                        InputStream in = imageUrl.openStream();
                        Bitmap image = BitmapFactory.decodeStream(in);
                        in.close();
                        synchronized (mImage) {
                            // Once a share has gone out, the downloaded image is dropped, so the
                            // file already handed to the other app is not replaced. An answer
                            // that is no image (an error page) leaves the logo.
                            if (mShared || image == null) {
                                return;
                            }
                            File file = new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "SharePic.png");
                            FileOutputStream out = new FileOutputStream(file);
                            image.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.close();
                            mImage = image;
                            mImageUri = FileProvider.getUriForFile(mActivity, "com.welrevan.eduease.fileprovider", file);
                            mLocalImageUrl = file.getPath();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    @Override
    public void onClick(View view) {
        // Each button maps to one target; the chat and timeline buttons share one WeChat method
        // and differ only in the scene passed to it.
        int viewId = view.getId();
        if (viewId == R.id.shareToWeibo) {
            shareToWeibo();
        } else if (viewId == R.id.shareToWx) {
            shareToWx(SendMessageToWX.Req.WXSceneSession);
        } else if (viewId == R.id.shareToTimeline) {
            shareToWx(SendMessageToWX.Req.WXSceneTimeline);
        } else if (viewId == R.id.shareToQq) {
            shareToQq();
        } else if (viewId == R.id.shareToQzone) {
            shareToQzone();
        }
    }

    private void shareToWeibo() {
        PackageManager packageManager = mActivity.getPackageManager();
        // Weibo counts as installed only when its package name appears in the list the
        // PackageManager returns.
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        boolean installed = false;
        for (PackageInfo info : packages) {
            if ("com.sina.weibo".equals(info.packageName)) {
                installed = true;
                break;
            }
        }
        if (installed) {
            synchronized (mImage) {
                // A chooser limited to the Weibo package, carrying the message as text and the
                // PNG's content URI as the stream.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_TEXT, mMessageText);
                shareIntent.putExtra(Intent.EXTRA_STREAM, mImageUri);
                shareIntent.setPackage("com.sina.weibo");
                mActivity.startActivity(Intent.createChooser(shareIntent, mActivity.getTitle()));
                // mShared is set before dismissing, so a download that checks it afterwards leaves
                // the file already handed to Weibo untouched.
                mShared = true;
                dismiss();
                mActivity.waitShare();
            }
        } else {
            // Without Weibo the share dialog stays open, and a separate notice explains why
            // nothing was sent.
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.title_share)
                    .setMessage(R.string.weiboNotInstalled)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    private void shareToWx() {
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(getContext(), null);
        iwxapi.registerApp("YOUR_WX_APP_ID");
        boolean installed = iwxapi.isWXAppInstalled();
        if (installed) {
            WXTextObject textObject = new WXTextObject(mMessageText);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.message = new WXMediaMessage();
            req.transaction = "shareToWx";
            req.message.mediaObject = textObject;
            req.message.description = mMessageText;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            iwxapi.sendReq(req);
            dismiss();
            mActivity.waitShare();
        } else {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.title_share)
                    .setMessage(R.string.wxNotInstalled)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    private void shareToTimeline() {
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(getContext(), null);
        iwxapi.registerApp("YOUR_WX_APP_ID");
        boolean installed = iwxapi.isWXAppInstalled();
        if (installed) {
            try {
                synchronized (mImage) {
                    WXWebpageObject webpageObject = new WXWebpageObject(mTargetUrl);
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.message = new WXMediaMessage(webpageObject);
                    req.transaction = "shareToTimeline";
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    Bitmap bitmap = Bitmap.createScaledBitmap(mImage, 128, 128, true);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    req.message.thumbData = outStream.toByteArray();
                    outStream.close();
                    req.message.title = mMessageText;
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    iwxapi.sendReq(req);
                    mShared = true;
                    dismiss();
                    mActivity.waitShare();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.title_share)
                    .setMessage(R.string.wxNotInstalled)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    private void shareToWx(int scene) {
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(getContext(), null);
        iwxapi.registerApp("YOUR_WX_APP_ID");
        boolean installed = iwxapi.isWXAppInstalled();
        if (installed) {
            try {
                synchronized (mImage) {
                    // The share is a web page link, and the message text becomes its title, not
                    // its body.
                    WXWebpageObject webpageObject = new WXWebpageObject(mTargetUrl);
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.message = new WXMediaMessage(webpageObject);
                    // The transaction tag includes the scene number, so chat and timeline requests
                    // carry different tags.
                    req.transaction = "shareToWx" + scene;
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    // The current image, logo or downloaded, is scaled to a 128 by 128 thumbnail
                    // and sent as PNG bytes in thumbData.
                    Bitmap bitmap = Bitmap.createScaledBitmap(mImage, 128, 128, true);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    req.message.thumbData = outStream.toByteArray();
                    outStream.close();
                    req.message.title = mMessageText;
                    req.scene = scene;
                    iwxapi.sendReq(req);
                    mShared = true;
                    dismiss();
                    mActivity.waitShare();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Without WeChat the dialog stays open and this notice is shown instead.
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.title_share)
                    .setMessage(R.string.wxNotInstalled)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    private void shareToQq() {
        PackageManager packageManager = mActivity.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        boolean installed = false;
        for (PackageInfo info : packages) {
            if ("com.tencent.mobileqq".equals(info.packageName)) {
                installed = true;
                break;
            }
        }
        if (installed) {
            synchronized (mImage) {
                Bundle bundle = new Bundle();
                // The bundle carries the target link, the text as title and the local PNG path
                // rather than the content URI.
                bundle.putInt("req_type", 1);
                bundle.putString("targetUrl", mTargetUrl);
                bundle.putString("title", mMessageText);
                bundle.putString("imageLocalUrl", mLocalImageUrl);
                // Permission is marked as granted before createInstance is called, and a fresh
                // Tencent instance is created on every share.
                Tencent.setIsPermissionGranted(true);
                Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getContext().getApplicationContext());
                // This dialog is passed as the listener, so the outcome arrives at onComplete,
                // onError, onCancel or onWarning.
                tencent.shareToQQ(mActivity, bundle, this);
                mShared = true;
                dismiss();
                mActivity.waitShare();
            }
        } else {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.title_share)
                    .setMessage(R.string.qqNotInstalled)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    private void shareToQzone() {
        PackageManager packageManager = mActivity.getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        boolean installed = false;
        for (PackageInfo info : packages) {
            // Qzone sharing checks for the same QQ package name as shareToQq, so both show the
            // same notice when it is absent.
            if ("com.tencent.mobileqq".equals(info.packageName)) {
                installed = true;
                break;
            }
        }
        if (installed) {
            synchronized (mImage) {
                ArrayList<String> imageUrls = new ArrayList<>();
                imageUrls.add(mLocalImageUrl);
                Bundle bundle = new Bundle();
                bundle.putInt("req_type", 1);
                bundle.putString("title", mMessageText);
                bundle.putString("targetUrl", mTargetUrl);
                // Qzone takes a list of image paths; here the list holds only the one PNG path,
                // which is null if writing the logo failed.
                bundle.putStringArrayList("imageUrl", imageUrls);
                Tencent.setIsPermissionGranted(true);
                Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getContext().getApplicationContext());
                tencent.shareToQzone(mActivity, bundle, this);
                mShared = true;
                dismiss();
                mActivity.waitShare();
            }
        } else {
            new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.title_share)
                    .setMessage(R.string.qqNotInstalled)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    /**
     * Called by the Tencent SDK after a QQ or Qzone share. Nothing besides logging reacts to the
     * result, and the dialog is already gone by then.
     */
    @Override
    public void onComplete(Object response) {
        Log.i("QQShare", "onComplete: " + response);
    }

    @Override
    public void onError(UiError e) {
        Log.e("QQShare", "onError: " + e);
    }

    @Override
    public void onCancel() {
        Log.e("QQShare", "onCancel");
    }

    @Override
    public void onWarning(int i) {
        Log.w("QQShare", "onWarning: " + i);
    }
}
