/*
 * Binds each IFile in the fragment's files list to a recycled row: it picks the name layout, the
 * icon and details line for a folder or a file, the selection highlight and the clipboard marker.
 * The flags that getView reads are set in the constructor and re-read in notifyDataSetChanged, so
 * a row reflects the settings of the last refresh. Image, video and APK rows can swap their type
 * icon for a Glide thumbnail. A tap on a row's icon area goes back to the fragment's selectItem
 * through IconClickListener, which carries the position the row was bound to.
 */
package com.garberix.filemanager.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.garberix.filemanager.CleanApp;
import com.garberix.filemanager.MainActivity;
import com.garberix.filemanager.R;
import com.garberix.filemanager.fragments.AbstractFilesListFragment.FileViewHolder;
import com.garberix.filemanager.storage.FileTools;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Prefs;
import com.garberix.filemanager.utils.Tools;

import java.text.DateFormat;
import java.util.Date;

/**
 * Draws one row per entry in fragment.files. Display settings are copied from preferences into
 * fields and into the fragment's darkTheme and showThumbnails.
 */
class FileAdapter extends BaseAdapter {

    /**
     * The fragment owns the files list and the selection state, and it also holds the darkTheme
     * and showThumbnails flags that this adapter writes and then reads back while binding.
     */
    final AbstractFilesListFragment fragment;

    /**
     * Locale date and time formats, used in pairs so that a timestamp reads as the date, a space,
     * then the time.
     */
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    private Context context;
    private boolean showDateTime = false;
    private boolean wrapNames = false;
    private boolean showHiddenFiles = false;
    /**
     * Compared with "arabic" and "hebrew" in getView to choose how a name that does not wrap is
     * laid out.
     */
    private String language;

    public FileAdapter(AbstractFilesListFragment fragment, Context context) {
        super();
        
        // Until the first notifyDataSetChanged, the language check in getView sees "default", and
        // wrapNames and showHiddenFiles keep their false defaults.
        this.language = "default";

        this.fragment = fragment;
        this.context = context;

        // The constructor reads darkTheme, showDateTime and showThumbnails from the context it is
        // given. Both formats are also built from that context, while notifyDataSetChanged builds
        // them from the application context.
        fragment.darkTheme = Prefs.isDarkTheme(context);
        showDateTime = Prefs.showDateTime(context);
        fragment.showThumbnails = Prefs.showThumbnails(context);

        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    @Override
    public void notifyDataSetChanged() {

        // The base call tells the list's observers that the data changed. The fields below are
        // updated after it, in the same call.
        super.notifyDataSetChanged();

        // Every refresh re-reads all display preferences and formats, so setting changes apply
        // without rebuilding the adapter.
        fragment.darkTheme = Prefs.isDarkTheme(context);
        showDateTime = Prefs.showDateTime(context);
        wrapNames = Prefs.wrapFileNames(context);
        fragment.showThumbnails = Prefs.showThumbnails(context);
        showHiddenFiles = Prefs.showHiddenFiles(context);

        // The formats are rebuilt on every refresh, so a change to the system date or time format
        // shows in the next bound rows.
        dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
        timeFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());

        //Language code decides how long names are laid out
        language = fragment.getString(R.string.language_code);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows and getView is not
        // called.
        return fragment.files != null ? fragment.files.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // There is no null or range check here; the list only asks for positions below getCount.
        return fragment.files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across reloads.
        return position;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View inputView, ViewGroup parent) {

        FileViewHolder holder;
        View rowView = inputView;

        // A new row is inflated only when there is no view to reuse. The holder goes in the view's
        // tag, so a recycled row gets its child views back without another lookup.
        if (rowView == null) {

            // Inflating with the parent but not attaching gives the row the parent's layout
            // params; the list view adds the row to itself.
            rowView = LayoutInflater.from(context).inflate(R.layout.fragment_search_row, parent, false);
            holder = new FileViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (FileViewHolder) rowView.getTag();
        }

        try {

            // Each branch below sets the visibility of every icon it touches, because a recycled
            // row still carries the icons and colors of the file it showed before.
            IFile currentFile = fragment.files.get(position);

            //Set file title
            if (wrapNames) {

                // When wrapping is on, a long name spreads over as many lines as it needs.
                holder.nameView.setSingleLine(false);

            } else if (!"arabic".equalsIgnoreCase(language) && !"hebrew".equalsIgnoreCase(language)) {

                // For any other language, the name stays on one line and is cut in the middle, so
                // both its start and its extension stay visible, for example very_lo…name.pdf.
                holder.nameView.setSingleLine(true);
                holder.nameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

            } else {
                // For Arabic and Hebrew, the name is held to one line by setLines(1) instead of
                // the single-line and ellipsize settings.
                holder.nameView.setSingleLine(false);
                holder.nameView.setLines(1);
            }
            holder.nameView.setText(currentFile.getName());

            // A new listener is attached on every bind, so the tap always selects the row's
            // current position.
            holder.clickArea.setOnClickListener(new IconClickListener(this, position));

            if (currentFile.isDirectory()) {

                // A folder shows iconView and hides the type icon. The status icon is set to
                // INVISIBLE, not GONE, so it still takes its space.
                holder.typeIcon.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.statusIcon.setVisibility(View.INVISIBLE);

                // A bookmarked folder gets the bookmark icon; without MainActivity the plain
                // folder icon is used.
                if (fragment.getActivity() != null && fragment.getActivity() instanceof MainActivity) {

                    MainActivity mma = (MainActivity) fragment.getActivity();

                    if (mma != null && mma.isBookmarked(currentFile.getPath())) {
                        holder.iconView.setImageResource(R.drawable.ic_bookmark_accent);
                    } else {
                        holder.iconView.setImageResource(R.drawable.ic_folder);
                    }

                } else {
                    holder.iconView.setImageResource(R.drawable.ic_folder);
                }

                String childFiles;
                // Exactly one child uses the singular string; any other count, 0 included, uses
                // item_count with that number.
                if (currentFile.countChildren(showHiddenFiles) == 1) {
                    childFiles = fragment.getString(R.string.one_item);
                } else {
                    childFiles = fragment.getString(R.string.item_count, currentFile.countChildren(showHiddenFiles));
                }

                // A local folder shows the child count, plus the date and time when showDateTime
                // is on. A folder that is not local shows only its date and time, whatever
                // showDateTime is set to.
                if (currentFile.isLocal()) {
                    holder.detailsView.setText(showDateTime ? childFiles + "  |  " + dateFormat.format(new Date(currentFile.getLastModified())) +
                            " " + timeFormat.format(new Date(currentFile.getLastModified())) : childFiles);
                } else {
                    holder.detailsView.setText(dateFormat.format(new Date(currentFile.getLastModified())) +
                            " " + timeFormat.format(new Date(currentFile.getLastModified())));
                }

            } else {

                holder.typeIcon.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.GONE);

                //Set status icon if needed
                if (!currentFile.isLocal() && currentFile.isCached(fragment.getActivity())) {

                    holder.statusIcon.setVisibility(View.VISIBLE);
                    if (fragment.darkTheme) {
                        holder.statusIcon.setImageResource(R.drawable.ic_file_round_light);
                    } else {
                        holder.statusIcon.setImageResource(R.drawable.ic_file_round_dark);
                    }
                } else {
                    holder.statusIcon.setVisibility(View.INVISIBLE);
                }

                // The MIME type may be null. The archive test runs first and also gets the file
                // itself. After that, substring tests run in a fixed order and the first match
                // wins: for example "video/mp4" fails the image, audio and text tests and stops at
                // video.
                String fileType = currentFile.getMimeType();

                if (Tools.isArchive(currentFile, fileType)) {

                    if (fragment.darkTheme) {
                        holder.typeIcon.setImageResource(R.drawable.ic_zip);
                    } else {
                        holder.typeIcon.setImageResource(R.drawable.ic_zip_dark);
                    }

                } else if (fileType != null) {

                    if (FileTools.isGoogleDocsMimeType(fileType)) {
                        if (fragment.darkTheme) {
                            holder.typeIcon.setImageResource(R.drawable.ic_google_docs);
                        } else {
                            holder.typeIcon.setImageResource(R.drawable.ic_google_docs_dark);
                        }

                    } else if (fileType.contains("image")) {

                        int imgId = R.drawable.ic_image;

                        if (!fragment.darkTheme) {
                            imgId = R.drawable.ic_image_dark;
                        }

                        holder.typeIcon.setImageResource(imgId);

                        // The type icon is set first, so it shows until Glide puts the thumbnail
                        // in the same view. The load runs at low priority with a size of
                        // IFile.THUMBNAIL_SIZE on both sides.
                        if (fragment.showThumbnails) {
                            // Glide.with(fragment) ties the load to the fragment's lifecycle, and
                            // loading into the same view replaces any earlier request on that
                            // view, so a recycled row does not show the previous file's thumbnail.
                            // Images are loaded with asBitmap; the video and APK loads below are
                            // not.
                            Glide.with(fragment)
                                    .load(currentFile)
                                    .asBitmap().placeholder(imgId)
                                    .override(IFile.THUMBNAIL_SIZE, IFile.THUMBNAIL_SIZE).centerCrop()
                                    .dontAnimate()
                                    .priority(Priority.LOW)
                                    .into(holder.typeIcon);
                        }

                    } else if (fileType.contains("audio")) {

                        if (fragment.darkTheme) {
                            holder.typeIcon.setImageResource(R.drawable.ic_music);
                        } else {
                            holder.typeIcon.setImageResource(R.drawable.ic_music_dark);
                        }

                    } else if (fileType.contains("text")) {

                        if (fragment.darkTheme) {
                            holder.typeIcon.setImageResource(R.drawable.ic_text);
                        } else {
                            holder.typeIcon.setImageResource(R.drawable.ic_text_dark);
                        }

                    } else if (fileType.contains("video")) {

                        int imgId = R.drawable.ic_video;

                        if (!fragment.darkTheme) {
                            imgId = R.drawable.ic_video_dark;
                        }

                        holder.typeIcon.setImageResource(imgId);

                        if (fragment.showThumbnails) {
                            Glide.with(fragment)
                                    .load(currentFile)
                                    .placeholder(imgId)
                                    .override(IFile.THUMBNAIL_SIZE, IFile.THUMBNAIL_SIZE).centerCrop()
                                    .dontAnimate()
                                    .priority(Priority.LOW)
                                    .into(holder.typeIcon);
                        }

                    } else if (fileType.contains("pdf")) {
                        if (fragment.darkTheme) {
                            holder.typeIcon.setImageResource(R.drawable.ic_pdf);
                        } else {
                            holder.typeIcon.setImageResource(R.drawable.ic_pdf_dark);
                        }

                    } else if (fileType.contains("vnd.android.package-archive")) {

                        int imgId = R.drawable.ic_apk;

                        if (!fragment.darkTheme) {
                            imgId = R.drawable.ic_apk_dark;
                        }

                        holder.typeIcon.setImageResource(imgId);

                        if (fragment.showThumbnails) {
                            Glide.with(fragment)
                                    .load(currentFile)
                                    .placeholder(imgId)
                                    .override(IFile.THUMBNAIL_SIZE, IFile.THUMBNAIL_SIZE).centerCrop()
                                    .dontAnimate()
                                    .priority(Priority.LOW)
                                    .into(holder.typeIcon);
                        }

                    } else {

                        if (fragment.darkTheme) {
                            holder.typeIcon.setImageResource(R.drawable.ic_unknown);
                        } else {
                            holder.typeIcon.setImageResource(R.drawable.ic_unknown_dark);
                        }
                    }

                } else {

                    if (fragment.darkTheme) {
                        holder.typeIcon.setImageResource(R.drawable.ic_unknown);
                    } else {
                        holder.typeIcon.setImageResource(R.drawable.ic_unknown_dark);
                    }
                }


                // A Google Docs file shows a fixed label instead of its size and date.
                if (FileTools.isGoogleDocsMimeType(fileType)) {

                    holder.detailsView.setText(R.string.google_docs_file);

                } else {

                    // Size, then date and time when showDateTime is on, joined by two spaces, a
                    // bar and two spaces.
                    String len = Tools.formatFileSize(currentFile.getSize(), false);

                    holder.detailsView.setText(showDateTime ? len + "  |  " + dateFormat.format(new Date(currentFile.getLastModified())) +
                            " " + timeFormat.format(new Date(currentFile.getLastModified())) : len);
                }
            }


            //Check if item is selected
            if (fragment.isItemSelected(position)) {
                // A selected row shows a check mark in place of its folder or type icon, and this
                // replaces whatever the branches above set. The background tint follows the theme.
                holder.typeIcon.setVisibility(View.GONE);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setImageResource(R.drawable.ic_check_white);

                if (fragment.darkTheme) {
                    rowView.setBackgroundColor(fragment.getResources().getColor(R.color.grey_bg));
                } else {
                    rowView.setBackgroundColor(fragment.getResources().getColor(R.color.grey_bg_light));
                }

            } else {
                // The background of an unselected row is reset to transparent, so a recycled row
                // does not keep the gray from an earlier selection.
                rowView.setBackgroundColor(Color.TRANSPARENT);
            }


            //Show marker for clipboard files
            if (context == null || context.getApplicationContext() == null) {
                // Without a context there is no app clipboard to check, so both markers are hidden
                // and the row is returned at once.
                holder.copyMarker.setVisibility(View.INVISIBLE);
                holder.cutMarker.setVisibility(View.INVISIBLE);
                return rowView;
            }

            // The application object is cast to CleanApp. It holds the files that were cut or
            // copied and whether the operation is a cut.
            CleanApp mApp = (CleanApp) context.getApplicationContext();
            if (mApp != null && mApp.isSelected(currentFile)) {

                // Only one marker shows at a time: cut mode shows the cut mark, copy mode the copy
                // mark.
                if (mApp.isCut()) {
                    holder.copyMarker.setVisibility(View.INVISIBLE);
                    holder.cutMarker.setVisibility(View.VISIBLE);
                } else {
                    holder.copyMarker.setVisibility(View.VISIBLE);
                    holder.cutMarker.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.copyMarker.setVisibility(View.INVISIBLE);
                holder.cutMarker.setVisibility(View.INVISIBLE);
            }

        } catch (IllegalStateException ise) {
            // Fragment.getString and getResources throw IllegalStateException when the fragment is
            // not attached. The row is then returned as far as it was bound.
            ise.printStackTrace();
        }

        return rowView;
    }

    /**
     * Tap listener for a row's icon area. It behaves like a long press on that row.
     */
    static class IconClickListener
            implements View.OnClickListener {
        final FileAdapter adapter;
        /**
         * Fixed at bind time. getView attaches a new listener on every bind, so a recycled row always
         * carries its current position.
         */
        final int position;

        @Override
        public void onClick(View v) {
            // The position given at bind time goes to the fragment, which toggles that row's
            // selection.
            adapter.fragment.selectItem(position);
        }

        IconClickListener(FileAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }
    }
}
