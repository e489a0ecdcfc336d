/*
 * Shows a set of in-app messages one page at a time in a dialog, with previous and next arrows and
 * a page counter. onCreate reads the message metadata list and the optional custom colors from the
 * arguments, and builds an image cache and an image downloader. onCreateDialog then inflates and
 * wires the views, and onActivityCreated restores the page index, sets the arrows and loads the
 * current page. Each page's message is fetched through PyzeManager, and populateViewsOnDialogue
 * picks a template layout, colors and up to three action buttons. A button tap posts a custom
 * event, may open a deep link or make a web hook request, and reports an InAppStatus to
 * PyzeManager.
 */
package com.valravik.android.inapp.templates.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valravik.android.Pyze;
import com.valravik.android.PyzeEvents;
import com.valravik.android.PyzeManager;
import com.valravik.android.R;
import com.valravik.android.constants.Constants;
import com.valravik.android.inapp.PyzeInAppMessagesManager;
import com.valravik.android.inapp.common.Utility;
import com.valravik.android.inapp.dto.CustomMessage;
import com.valravik.android.inapp.dto.Message;
import com.valravik.android.inapp.dto.Metadata;
import com.valravik.android.inapp.dto.MetadataList;
import com.valravik.android.inapp.imagedownload.PyzeImageCache;
import com.valravik.android.inapp.imagedownload.PyzeImageDownloader;
import com.valravik.android.inapp.templates.ui.view.MessageCountTextView;
import com.valravik.android.service.PyzeException;

import java.util.ArrayList;
import java.util.HashMap;

public class InAppNotificationTemplateDialogFragment extends DialogFragment
{
    private ImageView mMainImage;
    private TextView mTitleText,mTitleText1;
    private TextView mBodyText;
    private Button mActionButton1;
    private Button mActionButton2;
    private Button mActionButton3;
    /**
     * Metadata of every page. onCreate replaces it with the "metadataList" argument, and its size
     * bounds mCurrentMessageIndex.
     */
    private ArrayList<Metadata> mMetadataList = new MetadataList();
    /**
     * Zero-based index of the page being shown. The counter displays it plus one, so index 0 of 3
     * pages reads as 1 of 3. Image downloads carry this index so that late results can be matched
     * to their page.
     */
    private int mCurrentMessageIndex = 0;
    private ImageButton mPrevBtn, mNextBtn;
    private ProgressBar mProgressBar;
    private MessageCountTextView mMessageCounterTextView;
    private LinearLayout inAppButtonBackground;
    private ScrollView inAppScrollView;

    /**
     * Optional colors read from the "customMsg" argument; only navigationBarColor is used here.
     */
    private CustomMessage mCustomMessage;
    /**
     * Holds downloaded bitmaps keyed by page index as a string, so returning to a page reuses its
     * image.
     */
    private PyzeImageCache pyzeImageCache;
    private PyzeImageDownloader pyzeImageDownloader;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog is built by hand with no title bar. onCreate has already run at this point,
        // because the fragment lifecycle calls it before the dialog is created.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View rootView = inflater.inflate(R.layout.fragment_in_app_notification_layout, null);
        dialog.setContentView(rootView);

        mMainImage = rootView.findViewById(R.id.mainImage);
        mTitleText = rootView.findViewById(R.id.headerTextview);
        mTitleText1 = rootView.findViewById(R.id.headerTextview1);
        mBodyText = rootView.findViewById(R.id.msgTextview);
        mActionButton1 = rootView.findViewById(R.id.firstButton);
        mActionButton2 = rootView.findViewById(R.id.secondButton);
        mActionButton3 = rootView.findViewById(R.id.thirdButton);
        mPrevBtn = rootView.findViewById(R.id.btn_previous);
        mNextBtn = rootView.findViewById(R.id.btn_next);
        // A tap on the in_app_outer_space view cancels the dialog.
        rootView.findViewById(R.id.in_app_outer_space).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().cancel();
            }
        });
        mProgressBar = rootView.findViewById(R.id.in_app_image_download_progress);
        // MULTIPLY with black tints the indeterminate spinner dark.
        mProgressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        mMessageCounterTextView = rootView.findViewById(R.id.counter_textview);
        inAppButtonBackground = rootView.findViewById(R.id.btn_container);
        inAppScrollView = rootView.findViewById(R.id.in_app_scroll_view);

        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances only when a later page exists. For example, with 3 pages at index 1, a
                // tap moves to index 2, shows 3 of 3, and hides the next arrow because index 2 is
                // the last page.
                if (mCurrentMessageIndex + 1 < mMetadataList.size()) {
                    downloadAndShow(++mCurrentMessageIndex);
                    mMessageCounterTextView.setMessageCount(mCurrentMessageIndex + 1,mMetadataList.size());
                    if(mCurrentMessageIndex == mMetadataList.size() - 1) {
                        mNextBtn.setVisibility(View.INVISIBLE);
                    }
                    mPrevBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        mPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the next handler: moving back to index 0 hides the previous arrow, and
                // any backward move shows the next arrow again.
                if (mCurrentMessageIndex - 1 >= 0) {
                    downloadAndShow(--mCurrentMessageIndex);
                    mMessageCounterTextView.setMessageCount(mCurrentMessageIndex + 1,mMetadataList.size());
                    if(mCurrentMessageIndex == 0 ) {
                        mPrevBtn.setVisibility(View.INVISIBLE);
                    }
                    mNextBtn.setVisibility(View.VISIBLE);
                }
            }
        });

        // All optional views start hidden, so nothing shows before the first message arrives.
        makeUIElementsInvisible();
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both argument keys are read here, and this list is what the arrows and the counter page
        // through.
        mMetadataList = getArguments().getParcelableArrayList("metadataList");

        mCustomMessage = (CustomMessage)getArguments().getSerializable("customMsg");

        pyzeImageCache = new PyzeImageCache();
        pyzeImageDownloader = new PyzeImageDownloader(new PyzeImageDownloader.OnImageLoaderListener() {
            @Override
            public void onError(PyzeImageDownloader.ImageError error) {

            }

            @Override
            public void onProgressChange(int percent) {

            }

            @Override
            public void onComplete(Bitmap result, int imgIndex) {
                // Every result is cached under the page index it was requested for, but it reaches
                // the screen only if that page is still current. A download that finishes after
                // the user has moved on is kept for a later visit.
                pyzeImageCache.addBitmapToMemoryCache(String.valueOf(imgIndex), result);
                if (imgIndex == mCurrentMessageIndex) {
                    mMainImage.setImageBitmap(result);
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the page the user was on after recreation. Both arrows are then set from the
        // restored index.
        if (savedInstanceState != null) {
            mCurrentMessageIndex = savedInstanceState.getInt("index");
        }
        setCustomColorsIfProvided();
        // Each arrow is hidden when there is no message on its side, so with 0 or 1 messages both are.
        mPrevBtn.setVisibility(mCurrentMessageIndex > 0 ? View.VISIBLE : View.INVISIBLE);
        mNextBtn.setVisibility(mCurrentMessageIndex < mMetadataList.size() - 1 ? View.VISIBLE : View.INVISIBLE);
        mMessageCounterTextView.setMessageCount(mCurrentMessageIndex + 1,mMetadataList.size());
        // With an empty list, downloadAndShow does nothing and the counter is set to 1 of 0.
        downloadAndShow(mCurrentMessageIndex);

    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        // Dims the activity behind the dialog by 0.7. The transparent window background lets only
        // the layout's own backgrounds show.
        windowParams.dimAmount = 0.7f;
        window.setAttributes(windowParams);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    private void setCustomColorsIfProvided() {
        // The custom color applies only when it is present and shaped like a color code; otherwise
        // the arrows and counter keep their layout colors.
        if (mCustomMessage != null && isValidColor(mCustomMessage.navigationBarColor)) {
            int color = Color.parseColor(mCustomMessage.navigationBarColor);
            mMessageCounterTextView.setTextColor(color);
            mNextBtn.setColorFilter(color);
            mPrevBtn.setColorFilter(color);

        }
    }

    private void downloadAndShow(int curPos) {
        // Nothing is fetched for an empty list; otherwise curPos must be a valid index into it.
        if(!mMetadataList.isEmpty()) {
            getMessageFromCacheOrDownload(mMetadataList.get(curPos), new OnMessageDownloadListener() {
                @Override
                public void onMessageDownloaded(Message message) {
                    populateViewsOnDialogue(message);
                }
            });
        }
    }



    /**
     * Populate the Dialogue with custom message
     * @param message
     */
    private void populateViewsOnDialogue(final Message message) {

        // Hides everything left from the previous page first, so a page with another template or
        // fewer buttons shows no old views. The body text is always overwritten below.
        makeUIElementsInvisible();
        // p_temp_0 shows the image with the first title view, p_temp_1 shows the image with the
        // second title view, and p_temp_2 shows the first title with no image. Any other template
        // id shows neither image nor title.
        switch (message.templateId) {
            case "p_temp_0":
                mMainImage.setVisibility(View.VISIBLE);
                mTitleText.setVisibility(View.VISIBLE);
                mTitleText.setText(message.title);
                mTitleText.setTextColor(Color.parseColor(message.templateData.titleColor));
                loadImage(message.templateData.imageUrl);

                break;
            case "p_temp_1":
                mMainImage.setVisibility(View.VISIBLE);
                mTitleText1.setVisibility(View.VISIBLE);
                mTitleText1.setText(message.title);
                mTitleText1.setTextColor(Color.parseColor(message.templateData.titleColor));
                loadImage(message.templateData.imageUrl);

                break;
            case "p_temp_2":
                mTitleText.setVisibility(View.VISIBLE);
                mTitleText.setText(message.title);
                mTitleText.setTextColor(Color.parseColor(message.templateData.titleColor));

                break;
        }

        mBodyText.setText(message.body);
        mBodyText.setTextColor(Color.parseColor(message.templateData.msgColor));
        // The scroll view's background is cast to GradientDrawable and only its fill color is
        // changed.
        GradientDrawable shape = (GradientDrawable) inAppScrollView.getBackground();
        shape.setColor(Color.parseColor(message.templateData.canvasBackgroundColor));
        inAppButtonBackground.setBackgroundColor(Color.parseColor(message.templateData.canvasBackgroundColor));
        // Cases fall through so every button up to the button count is shown.
        switch (message.templateData.buttons.size()) {
            // A button count of 0 or above 3 matches no case, so all three buttons stay hidden by
            // makeUIElementsInvisible.
            case 3:
                mActionButton3.setVisibility(View.VISIBLE);
                mActionButton3.setText(message.templateData.buttons.get(2).title);
                mActionButton3.setTextColor(Color.parseColor(message.templateData.buttons.get(2).titleColor));

                GradientDrawable shape3 = (GradientDrawable) mActionButton3.getBackground();
                shape3.setColor(Color.parseColor(message.templateData.buttons.get(2).backgroundColor));
                mActionButton3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Button ids are 1-based: the third button reports id 3 with the action of
                        // list item 2.
                        handleButtonClick(3, message.templateData.buttons.get(2).action, message);
                    }
                });
            case 2:
                mActionButton2.setVisibility(View.VISIBLE);
                mActionButton2.setText(message.templateData.buttons.get(1).title);
                mActionButton2.setTextColor(Color.parseColor(message.templateData.buttons.get(1).titleColor));

                GradientDrawable shape2 = (GradientDrawable) mActionButton2.getBackground();
                shape2.setColor(Color.parseColor(message.templateData.buttons.get(1).backgroundColor));
                mActionButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleButtonClick(2, message.templateData.buttons.get(1).action, message);
                    }
                });
            case 1:
                mActionButton1.setVisibility(View.VISIBLE);
                mActionButton1.setText(message.templateData.buttons.get(0).title);
                mActionButton1.setTextColor(Color.parseColor(message.templateData.buttons.get(0).titleColor));

                GradientDrawable shape1 = (GradientDrawable) mActionButton1.getBackground();
                shape1.setColor(Color.parseColor(message.templateData.buttons.get(0).backgroundColor));
                mActionButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleButtonClick(1, message.templateData.buttons.get(0).action, message);
                    }
                });
                break;
        }

    }

    private void makeUIElementsInvisible() {
        mTitleText.setVisibility(View.GONE);
        mTitleText1.setVisibility(View.GONE);
        mMainImage.setVisibility(View.GONE);
        mActionButton1.setVisibility(View.GONE);
        mActionButton2.setVisibility(View.GONE);
        mActionButton3.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Asks PyzeManager.getMessage for the message identified by the metadata's mid and cid.
     */
    private void getMessageFromCacheOrDownload(Metadata metadata, final OnMessageDownloadListener listener) {
        try {
            PyzeManager.getMessage(metadata.mid, metadata.cid, new PyzeInAppMessagesManager.GetMessageListener() {
                @Override
                public void onMessageDownloaded(Message message) {
                    // The reply can arrive after the activity is gone or has started finishing. In
                    // that case the message is dropped, so the views are not touched.
                    if(getActivity() != null && !getActivity().isFinishing()) {
                        listener.onMessageDownloaded(message);
                    }
                }
            });
        } catch (PyzeException e) {
            // On failure the listener is never called, so the views of the message shown before
            // are cleared and the body shows the error.
            e.printStackTrace();
            makeUIElementsInvisible();
            mBodyText.setText(e.getMessage());
        }
    }

    private void loadImage(String url) {

            // The cache key is the current page index, not the URL. On a miss, the old image is
            // cleared and the spinner shows until onComplete delivers the download for this index.
            if (pyzeImageCache.getBitmapFromMemCache(String.valueOf(mCurrentMessageIndex)) != null) {
                mProgressBar.setVisibility(View.GONE);
                mMainImage.setImageBitmap(pyzeImageCache.getBitmapFromMemCache(String.valueOf(mCurrentMessageIndex)));
            } else {
                mProgressBar.setVisibility(View.VISIBLE);
                mMainImage.setImageBitmap(null);
                pyzeImageDownloader.download(url, false, mCurrentMessageIndex);
            }

    }

    /**
     * Reports a button tap. It builds event attributes from the message metadata, handles the
     * action URL by one of three rules, posts the event, and then hands an InAppStatus to
     * PyzeManager.
     */
    private void handleButtonClick(int id, String url, Message message) {
        String mid = message.metadata.mid;
        String cid = message.metadata.cid;
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("cid", cid);
        attributes.put("mid", mid);
        attributes.put("buttonId", Integer.toString(id));
        attributes.put("title", message.title);
        // Stays false unless a deep link is opened and succeeds; the unique-id, web hook and
        // empty-URL paths all report false.
        boolean callSuccessFull = false;
        if (!TextUtils.isEmpty(url)) {

            attributes.put("url", url);
            // unique-id: keep the last path segment; wh=true: make a web hook call; otherwise open as deeplink
            if (url.contains("unique-id")){
                // Keeps only the text after the last slash, so "a/unique-id/abc" becomes "abc",
                // which is the value deeplinkUrl later reports.
                url = url.substring(url.lastIndexOf('/') + 1);
            } else if(url.contains("wh=true")) {
                // Drops the last eight characters, so a URL ending in "&wh=true" is sent without
                // that suffix. This trimming expects the flag at the very end.
                url = url.substring(0,url.length() - 8);
                PyzeInAppMessagesManager.getInstance().makeWebHookRequest(getActivity(), url);
            } else {
                // The deeplink attribute records the ordinal of the outcome. The unique-id and web
                // hook branches add no deeplink attribute.
                callSuccessFull = Utility.openDeepLink(getActivity(), url);
                attributes.put("deeplink",String.valueOf((callSuccessFull) ? Constants.DeeplinkStatus.PyzeDeepLinkCallSuccessfull.ordinal() :
                        Constants.DeeplinkStatus.PyzeDeepLinkCallFailed.ordinal()));
            }
        } else {
            attributes.put("deeplink", String.valueOf(Constants.DeeplinkStatus.PyzeDeepLinkNotProvided.ordinal()));
        }

        // Log a custom event with all params.
        PyzeEvents.postCustomEventWithAttributes("Pyze.InAppCallToAction", attributes);

        //Call back at the end
        Pyze.InAppStatus inAppStatus = new Pyze.InAppStatus();
        inAppStatus.mId = mid;
        inAppStatus.cId = cid;
        inAppStatus.buttonId = id;
        inAppStatus.title = message.title;
        // deeplinkUrl carries the URL after the trimming above, not the raw action.
        inAppStatus.deeplinkUrl = url;
        inAppStatus.status = callSuccessFull;
        PyzeManager.onInAppButtonClicked(inAppStatus);
    }

    private boolean isValidColor(String code) {
        // Accepts "#" followed by 6 or 8 characters, such as "#FF0000" (length 7) or "#80FF0000"
        // (length 9). The digits themselves are not checked, so Color.parseColor still decides
        // whether they are valid hex.
        return !TextUtils.isEmpty(code) && code.startsWith("#") && (code.length() == 7 || code.length() == 9);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "index" and read back in onActivityCreated, so the same page is shown after
        // recreation.
        outState.putInt("index",mCurrentMessageIndex);
    }

    /**
     * Receives an InAppStatus like the one handleButtonClick builds.
     */
    public interface OnButtonClickListener {
        void onButtonClicked(Pyze.InAppStatus status);
    }

    /**
     * Lets getMessageFromCacheOrDownload pass the fetched message to downloadAndShow, which
     * renders it.
     */
    public interface OnMessageDownloadListener {
        void onMessageDownloaded(Message message);
    }
}
