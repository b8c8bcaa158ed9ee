/*
 * Groups a playlist's tracks into expandable sections and draws them in an ExpandableListView,
 * with a select control on each track and on the first group. setData builds an insertion-ordered
 * map from group key to tracks, plus a list copy of its keys. The getters look up groups by
 * position in either the map or that list, so both must be rebuilt together. Track removal,
 * per-track selection and per-group selection all change the shared PlaylistItem objects or list,
 * set PlaylistManager's dataChanged flag and call notifyDataSetChanged so the list redraws from
 * the new state. The group at position 0 is special: it gets the custom title, the loading/sync
 * progress bar, the official artist's image and the group select button.
 */
package mobi.quarador.music.playlist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quarador.android.a637.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobi.quarador.music.content.PageType;
import mobi.quarador.music.content.ServerContentManager;
import mobi.quarador.music.playlist2.PlaylistItem;
import mobi.quarador.music.playlist2.PlaylistManager;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.spotify.SpotifyController;
import mobi.quarador.music.standard.util.ThemeColorUtil;

public final class PlaylistAdapter extends BaseExpandableListAdapter {
    /**
     * Public flag set by callers; together with the manual sync state it decides whether group 0
     * shows its progress bar.
     */
    public boolean loading=false;

    /**
     * Maps each group key to its tracks in insertion order, with the placeholder group first when
     * present; list positions are turned into keys through this map's key order.
     */
    private Map<String, List<PlaylistItem>> childrenByGroup;
    /**
     * Copy of the map's keys taken at the end of setData; getGroup, getGroupCount and getGroupView
     * index this list while getChild and getChildrenCount index the map's key set, so the two must
     * stay in the same order.
     */
    private List<String> groupKeys;
    public Context context;
    private LayoutInflater inflater;
    /**
     * Holds the caller's list itself rather than a copy, so removeTrack's removal is visible to
     * the caller.
     */
    private List<PlaylistItem> tracks;
    /**
     * Key of the empty placeholder group added when no track belongs to the official artist;
     * getGroupView shows it under the artist's name and without an expand control.
     */
    private final String noAlbumKey="no_album_default";

    public PlaylistAdapter(Context context, List<PlaylistItem> tracks) {
        this.context = context;
        setData(tracks);
    }

    /**
     * Rebuilds both group structures from scratch. A null list returns early and keeps the
     * previous groups, or none on first construction, so the counts are 0. An empty list yields
     * only the placeholder group. Any exception is logged and not rethrown, leaving whatever
     * fields were assigned before it.
     */
    public final void setData(List<PlaylistItem> tracks) {
        try {
            if (tracks == null) {
                return;
            }
            this.tracks = tracks;
            inflater = LayoutInflater.from(context);
            Map<String, List<PlaylistItem>> trackMap =
                    Collections.synchronizedMap(new LinkedHashMap());
            // Tracks of the run being collected; once the title changes it is handed to the map
            // and replaced by a new list, so the map keeps its own list.
            List<PlaylistItem> albumTracks = new ArrayList();
            String uniqueGroupName = "";
            String lastAlbumName = "";
            boolean hasCurrentAlbum=false;
            // Tracks are grouped by consecutive runs of equal songTitle, not by artist. A run is
            // keyed by the artistName of its last track, because uniqueGroupName is updated only
            // after the add. Two runs ending with the same artistName share a key: the later run's
            // tracks are appended to the earlier one's list at its position.
            for (PlaylistItem track : tracks) {
                String currentAlbumName = track.songTitle;
                if (TextUtils.isEmpty(lastAlbumName)) {
                    lastAlbumName = currentAlbumName;
                }
                // Example: titles A, A, B with artists X, Y, Z give a run of two tracks keyed Y,
                // then B starts a new run that ends keyed Z.
                if (!currentAlbumName.equals(lastAlbumName)) {
                    putRun(trackMap, uniqueGroupName, albumTracks);
                    albumTracks = new ArrayList();
                    lastAlbumName = currentAlbumName;
                }
                albumTracks.add(track);
                uniqueGroupName = track.artistName;

                // Substring match, so any artistName that contains the official artist name counts
                // as that artist's album.
                if(track.artistName.contains(OfficialImages.Loader.getArtistName(context)))
                    hasCurrentAlbum=true;
            }

            // The last run is only stored here; skipping this for an empty list keeps an empty run
            // under the empty-string key out of the map.
            if (!tracks.isEmpty()) {
                putRun(trackMap, uniqueGroupName, albumTracks);
            }

            childrenByGroup=Collections.synchronizedMap(new LinkedHashMap());

            // Empty placeholder group shown first when no track belongs to the official artist
            if(!hasCurrentAlbum){
                childrenByGroup.put(noAlbumKey,new ArrayList());
            }
            // The placeholder is put in before the real groups so that it takes position 0.
            childrenByGroup.putAll(trackMap);

            groupKeys = new ArrayList();
            groupKeys.addAll(childrenByGroup.keySet());

        } catch (Exception e) {
            Log.e("ExpandableAdapter", "setData: Exception ", e);
        }

    }
    /**
     * Stores a run under its key, or appends it to the list already there, so runs sharing a key
     * merge into the earlier group's position.
     */
    private static void putRun(Map<String, List<PlaylistItem>> map, String key, List<PlaylistItem> run) {
        List<PlaylistItem> existing = map.get(key);
        if (existing == null) {
            map.put(key, run);
        } else {
            existing.addAll(run);
        }
    }
    /**
     * Asks for confirmation, naming the track's albumName; only the positive button removes the
     * track, the negative one just closes the dialog.
     */
    public final void showDeleteDialog(PlaylistItem track) {
        String message = String.format(context.getResources().getString(R.string.playlist_item_delete_message), track.albumName);
        (new AlertDialog.Builder(context))
                .setTitle(R.string.playlist_item_delete_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    removeTrack(track, dialog, which);
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }
    /**
     * Removes the track from the shared list and regroups before notifyDataSetChanged, so the
     * redraw reads the new groups; PlaylistManager is then flagged and told to find the current
     * index again after the removal.
     */
    private void removeTrack(PlaylistItem track, DialogInterface dialog, int which) {
        tracks.remove(track);
        setData(tracks);
        PlaylistManager.peekInstance().dataChanged = true;
        notifyDataSetChanged();
        PlaylistManager.peekInstance().findCurrentIndex();
    }

    /**
     * Finds the group through the map's key order. Returns null for an empty group such as the
     * placeholder; a childPosition past the end of a non-empty group throws.
     */
    public final Object getChild(int groupPosition, int childPosition) {
        if (childrenByGroup.isEmpty()) {
            return null;
        } else {
            String groupKey = (String)childrenByGroup.keySet().toArray()[groupPosition];
            List<PlaylistItem> groupItems = childrenByGroup.get(groupKey);

            return groupItems.isEmpty() ? null : groupItems.get(childPosition);
        }
    }

    /**
     * Child ids are just their positions within the group.
     */
    public final long getChildId(int groupPosition, int childPosition) {
        return (long)childPosition;
    }

    /**
     * Binds one track row, reusing the holder stored in a recycled view's tag. The select icon,
     * title style and cover icon depend on whether the track is playing, selected, a Spotify item,
     * and on Spotify login.
     */
    public final View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        PlaylistAdapter.ChildViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.playlist_child, parent, false);
            viewHolder = new PlaylistAdapter.ChildViewHolder();
            viewHolder.selectIcon = convertView.findViewById(R.id.child_select);
            viewHolder.selectLayout = convertView.findViewById(R.id.child_select_layout);
            viewHolder.coverIcon = convertView.findViewById(R.id.child_icon);
            viewHolder.titleView = convertView.findViewById(R.id.child_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PlaylistAdapter.ChildViewHolder)convertView.getTag();
            // A recycled row may still show the previous row's cover, so it is cleared before
            // rebinding.
            viewHolder.coverIcon.setImageResource(0);
        }

        final PlaylistItem item = (PlaylistItem)getChild(groupPosition, childPosition);

        viewHolder.selectIcon.setVisibility(View.VISIBLE);
        // A playing track gets the playing icon, no select click handler and a bold title (style
        // 1); other tracks show a radio icon that reflects isLocal, which serves as the selection
        // flag.
        if (item.isPlaying) {
            viewHolder.selectIcon.setBackgroundResource(R.drawable.cover_playlist_playing);
            viewHolder.selectLayout.setOnClickListener(null);
            ThemeColorUtil.tintBackground(viewHolder.selectIcon);
            viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.color_playlist_child_title_playing_text));
            viewHolder.titleView.setTypeface(SysApplication.appTypeface, 1);
        } else {
            viewHolder.selectIcon.setBackgroundResource(
                    item.isLocal ? R.drawable.cover_playlist_radiobutton_select : R.drawable.cover_playlist_radiobutton);
            viewHolder.selectLayout.setOnClickListener(v -> toggleTrackSelection(item, v));
            viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.color_playlist_child_title_text));
            viewHolder.titleView.setTypeface(SysApplication.appTypeface, 0);
        // Tracks with contentType "3" take the playing-text color while Spotify is not logged in,
        // even though they are not playing.
        if ("3".equals(item.contentType) && !SpotifyController.getDefault().isLoggedIn()) {
                viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.color_playlist_child_title_playing_text));

            }
        }

        // The icon stays visible only for the playing track or when songTitle equals the
        // application's display package name.
        if (!SysApplication.getInstance().getDisplayPackageName().equals(item.songTitle) && !item.isPlaying) {
            // Invisible, so the icon keeps its space in the row.
            viewHolder.selectIcon.setVisibility(View.INVISIBLE);
        }

        String rawAlbumName = item.albumName;
        // Example: albumName "Song  Artist" splits into title "Song" and subtitle "Artist", shown
        // on two lines at 11sp; a name without a double space stays on one line at 18sp. Any
        // segment after the second is dropped.
        String[] nameArray = rawAlbumName.split("  ");
        String title = "";
        String subtitle = "";
        int arrayLength = nameArray.length;
        if (arrayLength > 0) {
            title = nameArray[0];
            if (arrayLength > 1) {
                subtitle = nameArray[1];
            }
        }

        if (arrayLength > 1) {
            viewHolder.titleView.setSingleLine(false);
            viewHolder.titleView.setTextSize(2, 11.0F);
        } else {
            viewHolder.titleView.setSingleLine(true);
            viewHolder.titleView.setTextSize(2, 18.0F);
        }

        if (!TextUtils.isEmpty(subtitle)) {
            subtitle = "<br>" + subtitle;
        }

        String htmlSubtitle = String.valueOf(subtitle);
        String htmlText = title + htmlSubtitle;
        // Parsed as HTML so the <br> starts the second line; markup characters inside the names
        // are interpreted as well.
        Spanned titleHtml = Html.fromHtml(htmlText);
        viewHolder.titleView.setText(titleHtml);

        if (PageType.isSpotifyUri(item.songUri)) {
            viewHolder.coverIcon.setImageResource(R.drawable.spotify_icon);
            viewHolder.coverIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.coverIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Flips the track's isLocal selection and redraws, so both the row icon and group 0's select
     * button show the new state.
     */
    private void toggleTrackSelection(final PlaylistItem item, final View buttonV) {
        item.isLocal = !item.isLocal;
        PlaylistManager.peekInstance().dataChanged = true;
        notifyDataSetChanged();
    }

    /**
     * Returns 0 when setData has never built groups; otherwise finds the group through the map's
     * key order, like getChild.
     */
    public final int getChildrenCount(int groupPosition) {
        return childrenByGroup == null ?
                0 : (childrenByGroup.isEmpty() ?
                0 : childrenByGroup.get(childrenByGroup.keySet().toArray()[groupPosition]).size());
    }

    public final Object getGroup(int groupPosition) {
        return groupKeys.get(groupPosition);
    }

    public final int getGroupCount() {
        return groupKeys == null ? 0 : groupKeys.size();
    }

    public final long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Builds a group header: display name, progress bar, image, expand indicator and, for position
     * 0 only, a select button that reflects and sets the selection of all its tracks.
     */
    public final View getGroupView(int groupPosition, boolean isExpanded, View groupView, ViewGroup vg) {
        String groupName = groupKeys.get(groupPosition);
        if (groupName.startsWith("Type_") ) {
                groupName = "My Music";
        }

        // At position 0 a non-empty album_group_name replaces the key, so the placeholder and My
        // Music checks below compare against that name instead of the key.
        boolean syncing = false;
        if (groupPosition == 0) {
            syncing = ServerContentManager.peekInstance().isManualSync();
            String customName = context.getString(R.string.album_group_name);
            if (!TextUtils.isEmpty(customName)) {
                groupName = customName;
            }
        }

         // A new view is inflated on every call; the passed-in groupView is not reused.
         groupView = inflater.inflate(R.layout.playlist_group, null);
        TextView groupNameTv = groupView.findViewById(R.id.group_tv);
        String displayName = groupName;
        if(noAlbumKey.equals(groupName)){
            displayName=OfficialImages.Loader.getArtistName(context);
        }
        groupNameTv.setText(displayName);

        ProgressBar pb = groupView.findViewById(R.id.playlist_pb);
        // loading is read only here, so a change shows on the next redraw.
        pb.setVisibility(groupPosition == 0 && (loading || syncing) ? View.VISIBLE : View.GONE);
        ImageView groupImage = groupView.findViewById(R.id.group_image);

        // Cached drawables are looked up by group name or by artist name; a missing entry leaves
        // the image empty.
        Map<String, Drawable> drawableCache = ((SysApplication)context.getApplicationContext()).drawableCache;
        boolean isMyMusicGroup = "My Music".equals(groupName);
        if (isMyMusicGroup) {
            groupNameTv.setText(R.string.playlist_mymusic);
            groupImage.setBackgroundResource(R.drawable.mymusic_icon);
        } else if(drawableCache !=null) {

            if(drawableCache.get(groupName)!=null)
                groupImage.setImageDrawable(drawableCache.get(groupName));
            else if(noAlbumKey.equals(groupName)){
                String artistName=OfficialImages.Loader.getArtistName(context);
                Drawable artistImage=drawableCache.get(artistName);
                groupImage.setImageDrawable(artistImage);
            }

            // Group 0 always ends up with the official artist's cached image, overriding the
            // lookup above.
            if(groupPosition == 0) {
                String artistName=OfficialImages.Loader.getArtistName(context);
                Drawable artistImage=drawableCache.get(artistName);
                groupImage.setImageDrawable(artistImage);
            }

        }
        final ExpandableListView elv = (ExpandableListView)vg;
        ImageView expandButton = groupView.findViewById(R.id.group_indicator_button);
        LinearLayout expandButtonLayout = groupView.findViewById(R.id.group_indicator_button_layout);
        // The placeholder has no tracks, so it gets no expand control.
        if (noAlbumKey.equals(groupName))
           expandButtonLayout.setVisibility(View.GONE);
        else {
            expandButtonLayout.setVisibility(View.VISIBLE);
            expandButtonLayout.setOnClickListener((view) -> onIndicatorLayoutClick(elv, groupPosition, view));
            expandButton.setBackgroundResource( isExpanded ? R.drawable.cover_playlist_close : R.drawable.cover_playlist_expand);

            expandButton.setOnClickListener((view) -> onIndicatorButtonClick(elv, groupPosition, view));
        }


        // Group 0's select button shows selected if any of its tracks has isLocal set; the
        // placeholder has no tracks, so it stays unselected.
        int childCount = getChildrenCount(groupPosition);
        boolean isAnyChildSelected = false;
        for (int i = 0; i < childCount; ++i) {
            if (((PlaylistItem)getChild(groupPosition, i)).isLocal) {
                isAnyChildSelected = true;
                break;
            }
        }

        ImageButton selectButton = groupView.findViewById(R.id.group_select);
        LinearLayout selectLayout = groupView.findViewById(R.id.group_select_layout);
        if (groupPosition == 0) {
            selectButton.setVisibility(View.VISIBLE);
            selectButton.setSelected(isAnyChildSelected);
            selectButton.setBackgroundResource(isAnyChildSelected ? R.drawable.cover_playlist_radiobutton_select : R.drawable.cover_playlist_radiobutton);
            selectButton.setOnClickListener((view) -> onGroupSelectButtonClick(selectButton, groupPosition, view));
           selectLayout.setOnClickListener((view) -> onGroupSelectLayoutClick(selectButton, groupPosition, view));
        } else {
            selectButton.setVisibility(View.INVISIBLE);
        }

        groupNameTv.setOnClickListener((view) -> onGroupHeaderClick(elv, groupPosition, view));
        return groupView;
    }

    private void onIndicatorLayoutClick(ExpandableListView elv, int groupPosition, View view) {
        toggleGroupExpanded(elv, groupPosition);
    }
    private void onIndicatorButtonClick(ExpandableListView elv, int groupPosition, View view) {
        toggleGroupExpanded(elv, groupPosition);
    }
    private void onGroupSelectButtonClick(ImageButton button, int groupPosition, View view) {
        toggleGroupSelection(button, groupPosition);
    }
    private void onGroupSelectLayoutClick(ImageButton button, int groupPosition, View view) {
        toggleGroupSelection(button, groupPosition);
    }
    /**
     * Tapping the group name toggles expansion in the same way as the indicator does.
     */
    private static void onGroupHeaderClick(ExpandableListView elv, int groupPosition, View view) {
        if (elv.isGroupExpanded(groupPosition)) {
            elv.collapseGroup(groupPosition);
        } else {
            elv.expandGroup(groupPosition);
        }
    }
    private static void toggleGroupExpanded(ExpandableListView elv, int groupPosition) {
        if (elv.isGroupExpanded(groupPosition)) {
            elv.collapseGroup(groupPosition);
        } else {
            elv.expandGroup(groupPosition);
        }
    }

    /**
     * Flips the button, then copies its new state to every track of the group. Example: with one
     * of three tracks selected the button shows selected, so one tap clears all three.
     */
    private void toggleGroupSelection(ImageButton selectButton, int groupPosition) {
        selectButton.setSelected(!selectButton.isSelected());
        boolean isSelected = selectButton.isSelected();
        for (int i = 0, childCount = getChildrenCount(groupPosition); i < childCount; ++i) {
            if (getChild(groupPosition, i) != null) {
                ((PlaylistItem)getChild(groupPosition, i)).isLocal = isSelected;
            }
        }
        PlaylistManager.peekInstance().dataChanged = true;
        notifyDataSetChanged();
    }

    /**
     * Group and child ids are their positions.
     */
    public final boolean hasStableIds() {
        return true;
    }

    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Views of a child row, looked up once and kept in the row's tag so getChildView can rebind a
     * recycled row without calling findViewById again.
     */
    static final class ChildViewHolder {
        ImageView coverIcon;
        ImageView selectIcon;
        RelativeLayout selectLayout;
        TextView titleView;
    }
}
