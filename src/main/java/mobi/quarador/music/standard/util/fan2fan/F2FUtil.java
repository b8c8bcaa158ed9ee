/*
 * Lazily created singleton that links a comment EditText to user mentions. attachWithCounter
 * installs a TextWatcher that, for each '@' query, reposts one MentionFetcher through a Handler so
 * that only the latest snapshot starts a MentionTaggingTask; the same watcher shifts the recorded
 * MentionRange offsets as text is inserted or deleted. composeComment later splits the final text
 * into a JSON array of text (t 0) and mention (t 2, with user_id) segments and counts the
 * mentions, so it must run before getNumTags. The build methods go the other way: they turn a
 * segment array, or a JSON message with macro arguments, into styled clickable spans whose clicks
 * call setReplyTarget. Mentions, flags and counters live in the single instance and persist until
 * clearMentions or setReplyTarget resets them.
 */
package mobi.quarador.music.standard.util.fan2fan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.milevio.EventParams;

import quarador.android.a637.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.quarador.music.standard.CommentActivity;
import mobi.quarador.music.standard.CommentReplyActivity;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.TextLineUtil;
import mobi.quarador.music.standard.util.TextFormatUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utility class facilitating fan2fan operations
 *      1. attachTo
 *          attach to a user input which has "mention" feature. When the user types '@',
 *          a search for fan2fan users is started.
 *      2. mentions are kept with their offsets, names and user ids
 *      3. call composeComment to form JSON array from the mentions given a final string
 *
 */

public class F2FUtil {

    /**
     * Static gate read by the watcher: while it is true, query snapshots are still recorded but no
     * fetch is posted. It is set when the last '@' moves, when only a space follows the '@', and
     * by setReplyTarget. It is cleared when the text from the edit start onward is exactly "@".
     */
    public static boolean stopQueryFlag = false;

    /**
     * Declared volatile so that the double-checked locking in getInstance never hands out a
     * reference to a partly constructed instance.
     */
    private static volatile F2FUtil instance = null;

    /**
     * The latest task started by MentionFetcher.run; cancelSearch cancels it and drops the
     * reference.
     */
    private AsyncTask<String, Integer, List<F2FBean>> searchTask;
    /**
     * Each composeComment call replaces this with a fresh array that parseSegments fills through
     * appendSegment, so an array returned by an earlier call is not changed afterwards.
     */
    private JSONArray composedArray;
    // position of the last '@' seen in the input
    private int lastAtPos = -1;

    /**
     * mentions are tagged elements of the comment textbox
     * each element's start and end offsets (plus the text) are tracked together with the
     * user's id.
     */
    private List<MentionRange> mentions;
    // pattern for bit strings needs to be tagged
    public String mentionPattern = "(@[^@#\\s]+)";

    // count of tags in the mentions
    private int tagCount;


    /**
     * The unsynchronised first check skips locking once the instance exists. The second check
     * inside the lock stops two threads that both saw null from creating two instances.
     */
    public static F2FUtil getInstance() {
        if (instance == null) {
            synchronized (F2FUtil.class) {
                if (instance == null) {
                    instance = new F2FUtil();
                }
            }
        }
        return instance;
    }


    /**
     * Builds one segment {t, w} and adds user_id only when userId is not -1, so callers pass -1
     * for text segments. A JSONException drops the segment, and nothing is added to the array.
     */
    private static void appendSegment(JSONArray array, int type, String word, long userId) {
        JSONObject tempObj = new JSONObject();
        try {
            tempObj.put("t", type); // 0 - text, 2 - mention, 1 - newline
            tempObj.put("w", word);
            if (userId != -1) {
                tempObj.put("user_id", userId);
            }
            array.put(tempObj);
        } catch (JSONException e) {
            new StringBuilder().append("assembleJson JSONException = ").append(e);
        }
    }

    /**
     * Attaches with no counter view, a maxLength of 0 that is used only for the counter, and a
     * limit of 7 line separators.
     */
    public final void attachTo(final Activity activity, final EditText input) {
        attachWithCounter(activity, input, null, 0, 7);
    }

    /**
     * fan2fan text watcher/reference utility
     *
     * @param input text view
     */
    public final void attachWithCounter(Activity activity, final EditText input, final TextView numWords,
                           final int maxLength, final int maxLines) {
        // The Handler is created on the calling thread, so this method must be called on a thread
        // with a Looper, normally the UI thread; the fetcher also runs on that thread.
        final Handler handler = new Handler();
        // fetcher is posted with a delay to debounce server queries
        final MentionFetcher fetcher = new MentionFetcher(activity, input);
        // This is null when the activity layout has no tagging_layout view, and every use checks
        // for that.
        final RelativeLayout taggingLayout = (RelativeLayout) activity.findViewById(R.id.tagging_layout);
        input.addTextChangedListener(new TextWatcher() {
            // Selection start after the change; afterTextChanged reads it again to measure how far
            // the cursor moved.
            int cursorPosition;
            int startSelection;
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Recorded before the edit, so that afterTextChanged can take the cursor's
                // movement as the offset shift for mentions.
                startSelection = input.getSelectionStart();
            }

            @Override
            public final void onTextChanged(CharSequence charSequence, int start, final int before, int count) {
                    new StringBuilder("onTextChanged - CharSequence = ").append(charSequence);

                // Trimming happens only when TextLineUtil reports more separators than maxLines
                // and returns a usable cut index.
                if (TextLineUtil.countLineSeparators(charSequence) > maxLines) {
                    int lastIndex = TextLineUtil.indexOfLine(charSequence.toString());
                    if (lastIndex != -1) {
                        // a line break typed past the line limit is removed alone, otherwise the overflow is cut
                        if (charSequence.subSequence(start, start + count).toString().equals(System.getProperty("line.separator"))) {
                            input.getText().delete(start, start + count);
                        } else {
                            input.getText().delete(lastIndex, charSequence.length());
                        }
                    }
                }
                // hide the tagging layout if the activity has one
                if (taggingLayout != null) {
                    taggingLayout.setVisibility(View.GONE);
                }

                cursorPosition = input.getSelectionStart();
                final String tem = charSequence.toString();
                // Only the last '@' in the whole text counts, wherever the cursor is.
                int lastAt = tem.lastIndexOf('@');
                new StringBuilder("stopQueryFlag = ").append(F2FUtil.stopQueryFlag);
                // Example: a query started at an '@' at index 5, and the user then types another
                // '@' at index 12, so lastAt becomes 12 and querying stops. The query is
                // re-enabled only when the text from start to the end is exactly "@", meaning the
                // '@' was typed as the last character. Typing '@' after "hi " gives start 3 and
                // substring "@", while an '@' inserted mid-text leaves characters after it, so
                // querying stays off.
                if (lastAt != lastAtPos) {
                    F2FUtil.stopQueryFlag = true;
                }
                // a newly typed '@' enables the query again
                if ("@".equals(charSequence.toString().substring(start))) {
                    F2FUtil.stopQueryFlag = false;
                }
                // A remainder after the '@' of exactly one space ends suggestions. Any other
                // remainder, including the empty one right after typing '@', starts a query.
                if (-1 != lastAt) {
                    // 当末尾不是空格，则继续查询@之后的字符
                    if (!" ".equals(tem.substring(lastAt + 1, tem.length()))) {
                        // The previous task and any pending post are dropped first, so only the
                        // newest query can run.
                        cancelSearch();
                        handler.removeCallbacks(fetcher);

                        // The snapshot is written even when stopQueryFlag blocks the post, and the
                        // fetcher keeps these values until the next change.
                        fetcher.text = tem;
                        fetcher.cursor = cursorPosition;
                        fetcher.atIndex = lastAt;
                        // The length includes the '@': "@ab" has length 3 and is fetched locally,
                        // while "@abc" has length 4 and goes to the server.
                        final int queryLen = tem.substring(lastAt).length();
                        final int updateMode = queryLen > 3 ? 1 : 0;
                        fetcher.fetchMode = updateMode == 1 ? "fetchByServer" : "fetchByLocal";
                        if(!stopQueryFlag) {
                            // Server lookups wait 1000 ms to debounce typing, unless the edit
                            // began at the '@' itself. Local lookups are posted with no delay.
                            // Example: typing 'd' onto "@abc" at index 0 gives start 4, not 0, and
                            // a length of 5, so the post waits a second and the next keystroke
                            // replaces it.
                            if (lastAt != start && queryLen > 3) {
                                    handler.postDelayed(fetcher, 1000);
                                }else {
                                    handler.post(fetcher);
                                }
                        }

                        // Updated only on the query path, so a lone space after the '@' leaves the
                        // old position in place for the next comparison.
                        lastAtPos = lastAt;
                    } else {
                        // 输入了空格，不再提示
                        F2FUtil.stopQueryFlag = true;
                    }
                } else {
                    // 不再有@字符，则取消请求和提示
                    cancelSearch();
                    handler.removeCallbacks(fetcher);
                }
            }

                @Override
                public final void afterTextChanged(Editable s) {
                    // shift the offsets of mentions placed after the edit point
                    final String tempStr = s.toString();
                    // Every mention that starts at or after the pre-edit cursor moves by the
                    // cursor's displacement, which is negative for deletions. Example: for a
                    // mention at 10..14 and three characters typed at 4, startSelection is 4,
                    // cursorPosition is 7 and delta is 3, so the mention becomes 13..17. Mentions
                    // before the edit point stay put. A mention damaged by an edit is kept, and
                    // parseSegments later checks its name against the text.
                    if (mentions != null && !mentions.isEmpty()) {
                        Collections.sort(mentions);
                        int deltaLen;
                        for (MentionRange item : mentions) {
                            if (startSelection <= item.begin) {
                                deltaLen = cursorPosition - startSelection;
                                item.begin += deltaLen;
                                item.end += deltaLen;
                            }
                        }
                    }
                    // Clearing the box also cancels a running search.
                    if (TextUtils.isEmpty(tempStr))
                        cancelSearch();
                    if (taggingLayout != null) taggingLayout.setVisibility(View.GONE);
                    // The counter shows the character count against maxLength, for example
                    // "(12/140)".
                    if (numWords != null)
                        numWords.setText(String.format("(%1$s/%2$s)", tempStr.length(), maxLength));
                }
        });

    }


    /**
     * add a mention to global mention list for future composition
     *
     * @param mentionRange mention to be added to the global mention list
     */
    final void addMention(MentionRange mentionRange) {
        // The list is created on first use. Duplicates are not filtered, and the ranges are sorted
        // only later, by afterTextChanged and parseSegments.
        if (mentions == null) {
            mentions = new ArrayList<>();
        }
        mentions.add(mentionRange);

    }

    /**
     * clear mentions global list so next use would be fresh
     */
    public final void clearMentions() {
        // Empties the list in place; a list that was never created stays null.
        if (mentions != null)
            mentions.clear();
    }

    /**
     * parse part of comment content and assemble a portion of segments of the composed comment
     */
    private String parseSegments(String comment, int startOffset) {
        // sort the mentions according to their appearing order in original text
        if (mentions != null) {
            Collections.sort(mentions);
        }
        // Each call handles only the first match in the remaining text. Text before the match
        // becomes a t 0 segment, the match becomes a mention or text, and the rest is returned for
        // the next pass of composeComment. The pattern takes an '@' followed by one or more
        // characters that are not '@', '#' or whitespace, so "@amy,hi" matches whole while "@amy
        // #x" stops at the space.
        Pattern p = Pattern.compile(mentionPattern);
        Matcher m = p.matcher(comment);
        if (m.find()) {
            int index1 = m.start();
            int index2 = m.end();
            // A match at index 0 has no text before it, so no empty segment is added.
            if (index1 != 0) {
                appendSegment(composedArray, 0, comment.substring(0, index1), -1);
            }
            String matched = comment.substring(index1, index2);
            // Group 1 spans the whole pattern, so it is never null after a successful find.
            if (m.group(1) != null) {
                int matchedIndex = -1;
                boolean found = false;
                if (mentions != null && !mentions.isEmpty()) {
                    int len = mentions.size();
                    for (int i = 0; i < len; i++) {
                        // Match positions are relative to the remaining text, so startOffset turns
                        // them into whole-comment offsets before they are compared with a recorded
                        // begin. The first mention with that begin wins.
                        if (index1 + startOffset == mentions.get(i).begin) {
                            matchedIndex = i;
                            found = true;
                            break;
                        }
                    }
                }
                // inject matched
                if (found) {
                    final MentionRange matchedMention = mentions.get(matchedIndex);
                    // The matched token is compared with '@' plus the recorded name. An exact
                    // match gives a mention; a longer token that starts with it gives the mention
                    // plus the trailing text; a shorter or different token stays text. Example
                    // with the name "amy": "@amy" is a mention, "@amy," splits into the mention
                    // "@amy" and the text ",", and both "@am" and "@amx" stay text.
                    String expectedTagged = '@' + matchedMention.name;
                    if (matched.length() == expectedTagged.length()) // same length
                    {
                        if (matched.equals(expectedTagged)) // is tag exactly expected
                        {
                            appendSegment(composedArray, 2, matched, matchedMention.userId);
                            // tagCount counts only t 2 segments, and getNumTags reads it.
                            tagCount++;
                        } else // tag not exactly
                        {
                            appendSegment(composedArray, 0, matched, -1);
                        }
                    }
                    if (matched.length() > expectedTagged.length()) // longer than tag
                    {
                        if (matched.substring(0, expectedTagged.length()).equals(expectedTagged)) {
                            appendSegment(composedArray, 2, expectedTagged, matchedMention.userId);
                            tagCount++;
                            String left = matched.substring(expectedTagged.length());
                            // The remainder is never empty here, because the token is strictly
                            // longer than the tag.
                            if (!TextUtils.isEmpty(left)) {
                                appendSegment(composedArray, 0, matched.substring(expectedTagged.length()), -1);
                            }
                        } else {
                            appendSegment(composedArray, 0, matched, -1);
                        }
                    }
                    if (matched.length() < expectedTagged.length()) {
                        appendSegment(composedArray, 0, matched, -1);
                    }
                } else {
                    appendSegment(composedArray, 0, matched, -1);
                }
            }

            // The remainder after the match goes back to composeComment, which loops until it is
            // empty.
            comment = comment.substring(index2);
            return comment;
        } else {
            // When no '@' token is left, everything remaining becomes one text segment, and
            // returning "" ends the loop in composeComment.
            appendSegment(composedArray, 0, comment, -1);
            return "";
        }
    }

    /**
     * compose a comment JSON array with input of un-composited comment
     */
    public final JSONArray composeComment(String comment) {
        // Reset here so that getNumTags reports only the mentions from this call.
        tagCount = 0;
        // reset jsonarray
        composedArray = new JSONArray();
        int startOffset;
        // An empty comment skips the loop and returns an empty array. A null comment throws inside
        // the try block and is logged, and an empty array is returned.
        String processedComment = comment;
        try {
            while (processedComment.length() > 0) {
                // processedComment is always a suffix of comment, so its last occurrence is the
                // suffix's own start. Example: for "hi @amy ok" the first pass ends after "@amy"
                // and leaves " ok", whose start is 7.
                startOffset = comment.lastIndexOf(processedComment);
                processedComment = parseSegments(processedComment, startOffset);
            }
        } catch (Exception e) {
            // Any exception stops parsing, and the segments assembled so far are still returned.
            Log.e("F2FUtil", "composeComment, input: " + comment + "\ne: " + e);
        }

        return composedArray;
    }

    public final void setReplyTarget(long uid, String name, EditText inputBox) {
        if (uid > 0 && !TextUtils.isEmpty(name)) {
            // Spaces are removed so the name can match mentionPattern, which stops at whitespace;
            // "Amy Lee" becomes "AmyLee". A name made only of spaces is ignored.
            name = name.replace(" ", "").trim();
            if (name.length() == 0) {
                return;
            }
            // Earlier mentions are discarded, so this reply target is the only one. Its begin of 0
            // pairs with the '@' written at the start of the box, since parseSegments matches on
            // begin and name only.
            clearMentions();
            MentionRange mentionRange = new MentionRange();
            mentionRange.begin = 0;
            mentionRange.userId = uid;
            mentionRange.name = name;
            mentionRange.end = name.length();
            addMention(mentionRange);
            if (inputBox != null) {
                // Set before setText because the watcher sees "@AmyLee ", whose remainder after
                // the '@' is not a lone space, and would otherwise post a lookup for it.
                stopQueryFlag = true;
                // The trailing space, with the cursor placed after it, lets the user keep typing
                // after the tag.
                inputBox.setText(String.format("@%s ", name));
                inputBox.setSelection(inputBox.getText().length());
                inputBox.setFocusableInTouchMode(true);
                inputBox.requestFocus();
                InputMethodManager imm = (InputMethodManager) inputBox.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(
                            inputBox, InputMethodManager.SHOW_FORCED);
            }
        }
    }

    /**
     * cancel ongoing search request associated with @
     */
    public final void cancelSearch() {
        // cancel(true) may interrupt the task's background thread. The reference is cleared
        // whenever a task was held, so a second call does nothing.
        if (searchTask != null) {
            if (!searchTask.isCancelled())
                searchTask.cancel(true);
            searchTask = null;
        }
    }

    /**
     * make a spansstring from input string
     *
     * @param s            input string
     * @param bold         whether it's bold style
     * @param colorResId   text color resource id
     * @param clickHandler click action handler
     * @return spansstring instance
     */
    private SpannableString makeSpan(String s, boolean bold, int colorResId,
                                     final View.OnClickListener clickHandler) {
        // Returns null for null or empty input; otherwise the spans cover the whole string.
        SpannableString ss = null;
        if (!TextUtils.isEmpty(s)) {
            ss = new SpannableString(s);
            if (bold) {
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
            }
            // A colour is applied only for a positive resource id.
            if (colorResId > 0) {
                ss.setSpan(new ForegroundColorSpan(
                        ContextCompat.getColor(SysApplication.getInstance(),
                                colorResId)), 0, s.length(), 0);
            }
            // The click span passes clicks to the handler, and its updateDrawState turns off the
            // default underline.
            if (clickHandler != null) {
                ss.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        clickHandler.onClick(widget);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setUnderlineText(false);
                    }
                }, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return ss;
    }

    private SpannableString makeMentionSpan(final long uid, final String s, final EditText inputBox) {
        SpannableString ss = new SpannableString(s);
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // The analytics event name depends on which comment screen is on top. Other
                // screens log nothing, but the click still sets the reply target.
                Activity topActivity = SysApplication.getInstance().currentActivity;
                if (topActivity instanceof CommentActivity) {
                    SysApplication.getInstance().amplitudeClient
                            .logEvent("Mentioned_In_Feed_Page_Comment",
                            new EventParams()
                                    .addParam("Click_User_Name", "Y")
                                    .setUserType()
                                    .setCurrentPostId()
                                    .setCurrentPostType()
                                    .setFeedPostType());
                } else if (topActivity instanceof CommentReplyActivity) {
                    SysApplication.getInstance().amplitudeClient
                            .logEvent("Mentioned_In_Feed_Page_Reply", new EventParams().addParam(
                                    "Click_User_Name", "Y")
                                    .setUserType()
                                    .setCurrentPostId()
                                    .setCurrentPostType()
                                    .setFeedPostType());
                }
                // substring(1) drops the first character, which is taken to be the '@', so "@amy"
                // becomes "amy". setReplyTarget then replaces the box's text and the mention list
                // with this user.
                setReplyTarget(uid, s.substring(1), inputBox);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Mentions are drawn fake-bold in secondary_color, without the underline that
                // ClickableSpan draws by default.
                ds.setFakeBoldText(true);
                ds.setUnderlineText(false);
            }
        };
        ss.setSpan(cs, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(
                        ContextCompat.getColor(SysApplication.getInstance(),
                                R.color.secondary_color)), 0, s.length(),
                0);
        return ss;
    }

    public final SpannableStringBuilder buildMessage(final String mainText, final String msgText,
                                                     final Map<String, Object> firstMap) {
        return buildMessageWithListener(mainText, msgText, firstMap,  /*inputBox*/ null,  /*nameClickHandler*/ null);
    }

    public final SpannableStringBuilder buildMessageWithInput(final String mainText, final String msgText,
                                                              final Map<String, Object> firstMap,
                                                              final EditText inputBox) {
        return buildMessageWithListener(mainText, msgText, firstMap, inputBox, null);
    }

    public final SpannableStringBuilder buildMessageWithListener(final String mainText, final String msgText,
                                                                 final Map<String, Object> firstMap,
                                                                 final EditText inputBox,
                                                                 final View.OnClickListener nameClickHandler) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // In RTL layouts the digest is wrapped in U+2067 (right-to-left isolate) and U+2069 (pop
        // directional isolate), and each mention in U+2068 (first-strong isolate) and U+2069. This
        // keeps mixed-direction names from reordering the surrounding text.
        boolean isRtl = SysApplication.getInstance().isRtl();
        // build the mainTitle text
        if (!TextUtils.isEmpty(mainText)) {
            SpannableString ss = makeSpan(mainText, true, R.color.main_color,
                    nameClickHandler);
            if (ss != null) {
                if (isRtl) {
                    sb.append("\u2067");
                }
                // digest separated by space
                sb.append(ss).append(" ");
                if (isRtl) {
                    sb.append("\u2069");
                }
            }
        }
        // main body macro replacement
        if (!TextUtils.isEmpty(msgText)) {
            // Without macro arguments the whole message becomes one styled span.
            if (firstMap == null) {
                SpannableString ss = makeSpan(msgText, false,
                        R.color.secondary_color, nameClickHandler);
                sb.append(ss);
            } else {
                // Each key k turns every "${k}" into "<parseMacroX>${k}<parseMacroX>", and the
                // escaped placeholder patterns are joined into one alternation regex. Example:
                // "${a} liked ${b}" with keys a and b splits into "", "${a}", " liked ", "${b}".
                // The empty part is skipped, the two placeholders are resolved from the map, and "
                // liked " becomes plain styled text.
                String regex = "";
                // first group injection by adding delimiter for later split
                String parseMsg = new String(msgText);
                for (Map.Entry<String, Object> entry : firstMap.entrySet()) {
                    new StringBuilder().append("firstEntry, key = ").append(entry.getKey()).append(", value = ").append(entry.getValue());
                    String repKey = "\\$\\{" + entry.getKey() + "\\}";
                    String replaceStr = "<parseMacroX>" + repKey + "<parseMacroX>";
                    parseMsg = parseMsg.replaceAll(repKey, replaceStr);
                    regex = regex.isEmpty() ? repKey : regex + "|" + repKey;
                }
                // split message by above delimiter. Whatever that locates in between is a macro.
                String[] splitMsg = parseMsg.split("<parseMacroX>");
                new StringBuilder().append("splitMsg = ").append(Arrays.toString(splitMsg));
                for (String msg: splitMsg) {
                    // skip empty value
                    if (msg.isEmpty()) {
                        continue;
                    }
                    // a part matching the regex is a macro and is resolved from the map,
                    // any other part is appended as text
                    if (msg.matches(regex)) {
                        // Removing "${" and "}" recovers the key. The key's value is cast to a
                        // nested map with type and value entries, and a missing entry becomes the
                        // string "null" through String.valueOf.
                        String realKey = msg.replaceAll("\\$\\{", "");
                        realKey = realKey.replaceAll("\\}","");
                        Map<String, Object> childMap = (Map<String, Object>) firstMap.get(realKey);
                        final String type = String.valueOf(childMap.get("type"));
                        final String macroName = String.valueOf(childMap.get("value"));
                        switch(type) {
                            case "USER": // clickable mention when the user id is valid
                                String tmpId = String.valueOf(childMap.get("userId"));
                                // Gson reads JSON numbers inside Object maps as Double, so an id
                                // can arrive as "12345.0", and parsing through Double accepts that
                                // form. An id that TextFormatUtil rejects becomes 0, which falls
                                // back to plain text.
                                final long tmpUserId = TextFormatUtil.isNumeric(tmpId) ? new Double(tmpId).longValue(): 0;
                                if (tmpUserId > 0) {
                                    if (isRtl) sb.append("\u2068");
                                    sb.append(makeMentionSpan(tmpUserId, macroName, inputBox));
                                    if (isRtl) sb.append("\u2069");
                                }
                                else {
                                    sb.append(macroName);
                                }
                                break;
                            case "HASHTAG":
                            case "MESSAGE":
                            // HASHTAG, MESSAGE and any other type render the value as ordinary
                            // styled text.
                            default:
                                SpannableString ss = makeSpan(macroName, false, R.color.secondary_color, nameClickHandler);
                                if (ss != null) {
                                    sb.append(ss);
                                }
                        }
                    }
                    else { // sb append span
                        SpannableString ss = makeSpan(msg, false,
                                R.color.secondary_color, nameClickHandler);
                        sb.append(ss);
                    }
                }
            }
        }
        return sb;
    }

    // Should be only used in places without inputBoxes
    public final SpannableStringBuilder buildText(final String digest, final String msgText) {
        return buildTextWithInputAndHandler(digest, msgText, null, null);
    }

    public final SpannableStringBuilder buildTextWithInput(final String digest, final String msgText, final EditText inputBox) {
        return buildTextWithInputAndHandler(digest, msgText, inputBox, null);
    }

    public final SpannableStringBuilder buildTextWithInputAndHandler(final String digest,
                                                                final String msgText,
                                                                final EditText inputBox,
                                                                final View.OnClickListener nameClickHandler) {
        // msgText must not be null. Text wrapped in braces is read as a JSON message object;
        // anything else is treated as a segment array in the format that composeComment produces.
        boolean isgout = msgText.startsWith("{");
        if (isgout && msgText.endsWith("}")) {
            String mTranslatedMessage = "";
            String mTextMessage = "";
            boolean mTranslationToggle = false;
            Map<String, Object> argMap = null;

            if (msgText.startsWith("{") && msgText.endsWith("}")) { // potential JSON message
                try {
                    JSONObject temJSONObj = new JSONObject(msgText);
                    mTranslationToggle = temJSONObj.optBoolean("translationToggle");
                    mTranslatedMessage = temJSONObj.optString("translatedMessage");
                    mTextMessage = temJSONObj.optString("message");
                    String tempStr = temJSONObj.optString("macroArguments");
                    // When macroArguments is absent, optString gives "", for which Gson returns
                    // null, so the message is rendered without macro replacement.
                    argMap = new Gson().fromJson(tempStr, new TypeToken<HashMap<String, Object>>() {
                    }.getType());
                } catch (Exception e) {
                    // On a parse error, the fields read before the failure keep their values and
                    // the rest stay empty.
                    Log.e("F2FUtil", "buildMsgStyle - JSONException e = " + e);
                }
            }
            // The translated text is used only when an input box is supplied and the message sets
            // translationToggle, so buildText always shows the original.
            final boolean showTrans = (inputBox != null) && mTranslationToggle;
            return buildMessageWithListener(digest, showTrans ? mTranslatedMessage : mTextMessage, argMap, inputBox, nameClickHandler);
        } else {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            boolean isRtl = SysApplication.getInstance().isRtl();
            // build the mainTitle text
            if (!TextUtils.isEmpty(digest)) {
                SpannableString ss = makeSpan(digest, true, R.color.main_color,
                        nameClickHandler);
                if (ss != null) {
                    if (isRtl) {
                        sb.append("\u2067");
                    }
                    // digest separated by space
                    sb.append(ss).append(" ");
                    if (isRtl) {
                        sb.append("\u2069");
                    }
                }
            }
            // An empty string or "[]" yields only the digest.
            if (!TextUtils.isEmpty(msgText) && !msgText.equals("[]")) {
                try {
                    JSONArray ja = new JSONArray(msgText);
                    int n = ja.length();
                    for (int i = 0; i < n; i++) {
                        JSONObject jo = ja.getJSONObject(i);
                        // some result returns w as null value
                        String item = jo.isNull("w") ? "" : jo.getString("w");
                        // getInt throws when t is missing, which ends the loop; the segments
                        // already appended stay in the result.
                        int t = jo.getInt("t");
                        long userId;
                        String mention;
                        switch (t) {
                            case 1:// newline
                                sb.append("\n");
                                break;
                            case 2:// inject mention
                                if (!TextUtils.isEmpty(item)) {
                                    // optLong returns 0 when user_id is absent, so such a mention
                                    // is appended as plain text that cannot be clicked.
                                    userId = jo.optLong("user_id");
                                    if (userId > 0) {
                                        if (isRtl) {
                                            sb.append("\u2068");
                                        }
                                        sb.append(makeMentionSpan(userId, item, inputBox));
                                        if (isRtl) {
                                            sb.append("\u2069");
                                        }
                                    } else {
                                        mention = item;
                                        sb.append(mention);
                                    }
                                }
                                break;

                            case 0:// text entry
                            default:
                                if (!TextUtils.isEmpty(item)) {
                                    SpannableString ss = makeSpan(
                                            item,
                                            false,
                                            R.color.secondary_color,
                                            nameClickHandler);
                                    if (ss != null) {
                                        sb.append(ss);
                                    }
                                }
                                break;
                        }
                    }
                } catch (org.json.JSONException e) {
                    Log.e("F2FUtil", "JSONException e = " + e);
                } catch (Exception e) {
                    Log.e("F2FUtil", "Exception e = " + e);
                }
            }
            return sb;
        }
    }

    public static JSONObject makeMentionJson(String name, long uid) {
        // Returns null unless the name is non-empty and uid is positive. The word gets a leading
        // '@' when it lacks one, matching the t 2 segments built by composeComment.
        if (!TextUtils.isEmpty(name) && uid > 0) {
            try {
                return new JSONObject()
                        .putOpt("t", 2)
                        .putOpt("w", name.startsWith("@") ? name : '@' + name)
                        .putOpt("user_id", uid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static JSONObject makeTextJson(String text) {
        // Returns null for empty text; otherwise it returns a t 0 segment.
        if (!TextUtils.isEmpty(text)) {
            try {
                return new JSONObject().putOpt("t", 0).putOpt("w", text);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public final int getNumTags() {
        new StringBuilder().append("getNumTags: ").append(tagCount);
        // This is the mention count from the most recent composeComment call, and it is 0 before
        // the first call.
        return tagCount;
    }

    /**
     * util class for fan2fan remote query consolidation: one time snapshot of the task
     */
    final class MentionFetcher implements Runnable  {
        // basic input
        String text;
        int cursor;
        int atIndex;
        /**
         * Either "fetchByServer" or "fetchByLocal"; it is passed to the task as the first
         * argument, with the query as the second.
         */
        String fetchMode;
        private EditText input;
        private Activity activity;
        MentionFetcher(Activity activity, EditText input) {
            this.activity = activity;
            this.input = input;
        }


        @Override
        public void run() {
            // search with the text after the last @
            String query = text.substring(atIndex + 1, text.length());
            // The query is everything after the last '@' at snapshot time, and it may be empty.
            // The task is stored so that cancelSearch and the next text change can cancel it.
            // execute runs on the Handler's thread, which is the thread attachWithCounter was
            // called on.
            searchTask = new MentionTaggingTask(activity, input, atIndex).execute(fetchMode, query);

        }
    }
}
