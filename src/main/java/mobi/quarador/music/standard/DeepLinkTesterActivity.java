/*
 * Builds a password-gated test screen entirely in code that composes deep links from form fields
 * and fires them in several ways. onCreate puts a password row on a scroll view and builds a
 * separate form that is not yet shown. A correct password swaps the form in. Every form edit and
 * checkbox toggle calls updatePreview, which runs buildDeepLink, the one place that joins the
 * fields. The same string is either handed to DeepLinkParser for direct dispatch or placed in a
 * notification that opens SplashActivity, while other buttons start the redeem link, a tutorial,
 * phone login or the system app-details page.
 */
package mobi.quarador.music.standard;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import quarador.android.a637.R;

import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.phoneLogin.PhoneLoginActivity;
import mobi.quarador.music.standard.util.ContentChannelHelper;
import mobi.quarador.music.standard.util.TextFormatUtil;
import mobi.quarador.music.standard.util.deeplink.DeepLinkParser;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.util.reminder.SplashActivity;

import com.milevio.EventParams;

public class DeepLinkTesterActivity extends Activity
{
    /**
     * Compared by exact string equality with the typed text in onUnlockClick; nothing else reads
     * it.
     */
    private final String  password = "8086";
    /**
     * Built at the start of onCreate but only attached to the scroll view after a successful
     * unlock, when it replaces the password row.
     */
    private LinearLayout  formLayout;
    private ScrollView    scrollView;
    private EditText      passwordInput;
    private EditText      prefixInput;
    private EditText      uiInput;
    private EditText      feedIdInput;
    private CheckBox      commentCheckBox;
    private EditText      commentIdInput;
    private EditText      replyIdInput;
    /**
     * Holds this activity; every view and most intents here are created with it as their context.
     */
    private Context       context;
    /**
     * Shows the current buildDeepLink result and must exist before updatePreview first runs.
     */
    private TextView      previewText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // Created first so the form rows below can be added to it, even though it stays off-screen
        // until unlock.
        formLayout = createVerticalLayout();

        /* root view */
        scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(true);
        scrollView.setHorizontalScrollBarEnabled(false);
        setContentView(scrollView);

        // Holds only the password field and the Unlock button; it is dropped from the scroll view
        // when the form replaces it.
        final LinearLayout rootLayout = createVerticalLayout();
        scrollView.addView(rootLayout);

        /* password view */
        passwordInput = createEditText("", false);
        rootLayout.addView(createFieldRow("Password : ", passwordInput));
        addButton(rootLayout, "Unlock").setOnClickListener(this::onUnlockClick);

        /* form view */
        prefixInput = createEditText("esc://" + SysApplication.forumId + "/", true);
        formLayout.addView(createFieldRow("Prefix : ", prefixInput));
        uiInput = createEditText("feed", true);
        formLayout.addView(createFieldRow("UI : ", uiInput));
        feedIdInput = createEditText("", true);
        formLayout.addView(createFieldRow("Feed Id : ", feedIdInput));
        // Toggling the box only refreshes the preview; its state is read in buildDeepLink.
        commentCheckBox = createCheckBox("comment", this::onCommentCheckedChanged);
        formLayout.addView(commentCheckBox);
        commentIdInput = createEditText("", true);
        formLayout.addView(createFieldRow("Comment Id : ", commentIdInput));
        replyIdInput = createEditText("", true);
        formLayout.addView(createFieldRow("Reply Id : ", replyIdInput));
        previewText = createLabel("");
        previewText.setTextColor(Color.parseColor("#0084ff"));
        formLayout.addView(previewText);
        addButton(formLayout, "Start deep link").setOnClickListener(this::onStartDeepLinkClick);
        addButton(formLayout, "Create notification").setOnClickListener(this::onCreateNotificationClick);
        addButton(formLayout, "Start redeem activity").setOnClickListener(this::onStartRedeemClick);
        addButton(formLayout, "Start tutorial").setOnClickListener(this::onStartTutorialClick);
        addButton(formLayout, "Start phone login").setOnClickListener(this::onStartPhoneLoginClick);
        addButton(formLayout, "Settings").setOnClickListener(this::onSettingsClick);
        // The first preview is built only after every input and previewText exist. createEditText
        // sets each default text before attaching the watcher, so no watcher fires while later
        // fields are still null.
        updatePreview();

        // Keeps the keyboard from opening over the password field when the screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * On a match the scroll view drops the password layout and shows formLayout; a ScrollView
     * holds only one direct child, hence removeAllViews first. Any other input, including an empty
     * one, only shows a toast.
     */
    private void onUnlockClick(View view) {
        String inputPassword = passwordInput.getText().toString();
        if (inputPassword.equals(password)) {
            scrollView.removeAllViews();
            scrollView.addView(formLayout);
        }
        else {
            ToastUtil.makeToast(context, "Incorrect password", Toast.LENGTH_SHORT).show();
        }
    }

    private void onCommentCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        updatePreview();
    }

    /**
     * Parses the same string shown in the preview and dispatches it as though it came from the
     * deeplink traffic source.
     */
    private void onStartDeepLinkClick(View view) {
        String deepLink = buildDeepLink();
        DeepLinkParser.dispatchPageFromSource(context, DeepLinkParser.parse(deepLink), EventParams.TrafficSource.deeplink);
    }

    /**
     * Posts a notification whose tap goes through SplashActivity with the built link in the
     * DEEP_LINK_SCHEME extra, exercising the notification entry path instead of direct dispatch.
     */
    private void onCreateNotificationClick(View view) {
        String deepLink = buildDeepLink();

        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        intent.setAction("NOTIFICATION");
        intent.putExtra("MESSAGE_ID", "9999");
        intent.putExtra("DEEP_LINK_SCHEME", deepLink);

        // The request code is the current time truncated to int, so taps at different moments
        // usually get distinct codes; the flags are 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                (int) System.currentTimeMillis(),
                intent,
                0
        );

        // The channel is created before the builder, which targets the channel id taken from the
        // contentChannelNotify string.
        ContentChannelHelper.createContentChannel(getApplicationContext());
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(),
                getApplicationContext().getString(R.string.contentChannelNotify)
        )
                .setContentTitle("title")
                .setContentText("sub title")
                .setSmallIcon(R.drawable.push_icon)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent);

        final Bitmap defaultIcon = OfficialImages.Loader.getRoundedArtistBitmap(this);
        final Resources res = getResources();
        int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
        int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
        // The large icon is scaled to half the platform large-icon size after truncating the
        // dimensions to int; a 128 by 128 px dimension gives a 64 by 64 bitmap.
        Bitmap largeIconBitmap = Bitmap.createScaledBitmap(defaultIcon, width / 2, height / 2, false);

        notificationBuilder
                .setLargeIcon(largeIconBitmap)
                .setStyle(new NotificationCompat.BigTextStyle().bigText("sub title"))
                .setAutoCancel(true);

        // A fixed id means each tap replaces the previous notification from this screen rather
        // than adding another.
        final int id = 1000;
        Object systemService = getSystemService(NOTIFICATION_SERVICE);
        // The instanceof check skips posting when the lookup returns null or some other type.
        if (systemService instanceof NotificationManager) {
            NotificationManager manager = (NotificationManager) systemService;
            manager.notify(id, notificationBuilder.build());
        }
    }

    /**
     * A fixed redeem link that ignores every form field.
     */
    private void onStartRedeemClick(View view) {
        String deepLink = "esc://" + SysApplication.forumId + "/redeem";
        DeepLinkParser.dispatchPageFromSource(context, DeepLinkParser.parse(deepLink), EventParams.TrafficSource.deeplink);
    }

    private void onStartTutorialClick(View view) {
        // Turns low-data mode on for the whole application before the tutorial starts; nothing
        // here turns it back off.
        SysApplication.getInstance().setLowDataMode(true);
        // Stays 0 when the feed view model holds no posts; otherwise it takes the first post's id.
        Long defaultPostId = 0L;
        if (SysApplication.getInstance().feedPostsViewModel.posts.getValue().size() > 0) {
            defaultPostId = SysApplication.getInstance().feedPostsViewModel.posts.getValue().get(0).getPostId().longValue();
        }

        final String s = feedIdInput.getText().toString();
        final Long id;
        // A typed feed id is used only when it is non-empty and accepted by
        // TextFormatUtil.isNumeric; "12" gives 12, while "abc" or an empty field fall back to the
        // default.
        if (!s.isEmpty() && TextFormatUtil.isNumeric(s)) {
            id = Long.valueOf(s);
        }
        else {
            id = defaultPostId;
        }
        Intent intent = new Intent(context, TutorialActivity.class).putExtra("postId", id);
        startActivity(intent);
    }

    private void onStartPhoneLoginClick(View view) {
        Intent intent = new Intent(context, PhoneLoginActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the system app-details settings page for the application's own package, passed as a
     * package: URI.
     */
    private void onSettingsClick(View view) {
        final Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", SysApplication.getInstance().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Appends each non-empty field as its own slash-terminated segment in a fixed order: ui, feed
     * id, comment, reply. With prefix P, ui "feed", feed id "12", the box checked and no comment
     * id, the result is P + "feed/12/comment/". Adding comment id "7" and reply id "3" gives P +
     * "feed/12/comment/7/reply/3/". Fields are neither trimmed nor encoded.
     */
    private String buildDeepLink() {
        String prefix = prefixInput.getText().toString();
        String ui = uiInput.getText().toString();
        String feedId = feedIdInput.getText().toString();
        String commentId = commentIdInput.getText().toString();
        String replyId = replyIdInput.getText().toString();

        if (!ui.isEmpty()) {
            prefix += ui + "/";
        }
        if (!feedId.isEmpty()) {
            prefix += feedId + "/";
        }
        // The bare comment segment appears only when the box is checked and no comment id is
        // typed; a typed comment id adds its own segment whatever the box state.
        if (commentCheckBox.isChecked() && commentId.isEmpty()) {
            prefix += "comment/";
        }
        if (!commentId.isEmpty()) {
            prefix += "comment/" + commentId + "/";
        }
        if (!replyId.isEmpty()) {
            prefix += "reply/" + replyId + "/";
        }

        return prefix;
    }

    /**
     * The button is already added to the layout; it is returned so the caller can attach its click
     * listener.
     */
    private Button addButton(LinearLayout layout, String text) {
        Button button = new Button(context);
        button.setGravity(Gravity.CENTER);
        button.setText(text);
        button.setTextSize(16);
        layout.addView(button);
        return button;
    }

    private LinearLayout createVerticalLayout() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        return layout;
    }

    private LinearLayout createHorizontalLayout() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        return layout;
    }

    /**
     * Puts the label on the left and the edit text after it in a horizontal row.
     */
    private LinearLayout createFieldRow(String text, EditText editText) {
        LinearLayout layout = createHorizontalLayout();
        layout.addView(createLabel(text));
        layout.addView(editText);
        return layout;
    }

    private TextView createLabel(String text) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(16);
        textView.setText(text);
        return textView;
    }

    /**
     * previewEnabled decides whether edits rebuild the preview. The text is set before the watcher
     * is added, so the initial value never triggers updatePreview.
     */
    private EditText createEditText(String text, boolean previewEnabled) {
        EditText editText = new EditText(context);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setTextSize(16);
        editText.setText(text);
        if (previewEnabled) {
            editText.addTextChangedListener(createPreviewWatcher());
        }
        return editText;
    }

    private CheckBox createCheckBox(String text, CompoundButton.OnCheckedChangeListener listener) {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setTextSize(16);
        checkBox.setText(text);
        checkBox.setOnCheckedChangeListener(listener);
        return checkBox;
    }

    /**
     * Each field gets its own watcher. Only onTextChanged acts, rebuilding the preview after every
     * keystroke.
     */
    private TextWatcher createPreviewWatcher() {
        return new TextWatcher()
        {
            @Override
            public final void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // unused
            }

            @Override
            public final void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updatePreview();
            }

            @Override
            public final void afterTextChanged(Editable editable) {
                // unused
            }
        };
    }

    /**
     * Reads every form field, so it depends on all inputs and previewText having been created.
     */
    private void updatePreview() {
        String deepLink = buildDeepLink();
        previewText.setText("deeplink : " + deepLink);
    }
}
