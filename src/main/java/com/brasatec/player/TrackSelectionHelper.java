package com.brasatec.player;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

public class TrackSelectionHelper {

    private final ExoPlayer player;
    private final DefaultTrackSelector trackSelector;
    private final Context context;
    private final PlayerView playerView;

    // Flags tracking automatic selection modes and the initial audio selection
    private boolean isAudioAuto = true;
    private boolean isVideoAuto = true;
    private boolean hasAppliedInitialAudio = false;

    // Listener to apply the default audio track when playback is ready
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // If the player state is STATE_READY and we haven't applied the initial audio selection yet
            if (playbackState == Player.STATE_READY && !hasAppliedInitialAudio) {
                // The flag is set before the override is applied, so later STATE_READY
                // transitions, such as after rebuffering, do not reapply it. Only initializePlayer
                // resets it for the next item.
                hasAppliedInitialAudio = true; // Mark this as done

                // If the user is in automatic audio mode, we apply the best track
                if (isAudioAuto) {
                    MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                    if (mappedTrackInfo != null) {
                        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
                        applyBestAudioTrack(builder, mappedTrackInfo);
                        player.setTrackSelectionParameters(builder.build());
                    }
                }
            }
        }
    };

    /**
     * Constructor for the helper. It stores the references and registers the player listener.
     * @param context The context used for dialogs and toasts.
     * @param playerView The player view to which the player is attached.
     * @param player The ExoPlayer instance.
     * @param trackSelector The DefaultTrackSelector to manage tracks.
     */
    public TrackSelectionHelper(Context context, PlayerView playerView, ExoPlayer player, DefaultTrackSelector trackSelector) {
        this.context = context;
        this.player = player;
        this.trackSelector = trackSelector;
        this.playerView = playerView;
        // The listener is registered once here, and initializePlayer only resets the flags it
        // reads.
        this.player.addListener(playerListener); // Add the listener
    }

    /**
     * Initializes the player with the given URL.
     * It resets the selection flags and prepares the player for playback.
     * @param videoUrl The URL of the video to play.
     */
    public void initializePlayer(String videoUrl) {
        // These flags are reset before prepare() so that the listener's one-time audio choice runs
        // again for the new item.
        isAudioAuto = true;
        isVideoAuto = true;
        hasAppliedInitialAudio = false;

        playerView.setPlayer(player);
        Uri uri = Uri.parse(videoUrl);
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(uri)
                .build();

        player.setMediaItem(mediaItem);
        player.prepare();
        player.play();
    }

    /**
     * Applies the best audio track based on language and quality.
     * This is used for automatic audio selection.
     * @param builder The TrackSelectionParameters.Builder to modify.
     * @param mappedTrackInfo The mapped track information from the player.
     */
    private void applyBestAudioTrack(TrackSelectionParameters.Builder builder, MappingTrackSelector.MappedTrackInfo mappedTrackInfo) {
        // Only the first audio renderer is considered. With no audio renderer, the builder is left
        // unchanged.
        int audioRendererIndex = -1;
        // Find the audio renderer index
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                audioRendererIndex = i;
                break;
            }
        }

        if (audioRendererIndex != -1) {
            TrackGroup bestTrackGroup = null;
            int bestTrackIndexInGroup = C.INDEX_UNSET;
            long bestScore = -1;

            // Iterate through all available audio tracks to find the best one based on a scoring system
            for (int groupIndex = 0; groupIndex < mappedTrackInfo.getTrackGroups(audioRendererIndex).length; groupIndex++) {
                TrackGroup trackGroup = mappedTrackInfo.getTrackGroups(audioRendererIndex).get(groupIndex);
                for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
                    Format format = trackGroup.getFormat(trackIndex);
                    long currentScore = 0;

                    // Score based on the language preference
                    if (format.language != null) {
                        String lang = format.language.toLowerCase();
                        // This is a substring test on the lowercased tag, checked in the order ar,
                        // fr, en, so a tag containing more than one of these gets the first
                        // matching weight. The language weights are 30000 or more apart, so only a
                        // bitrate of 30 Mbit/s or more could outrank a preferred language.
                        if (lang.contains("ar")) currentScore += 100000;
                        else if (lang.contains("fr")) currentScore += 50000;
                        else if (lang.contains("en")) currentScore += 20000;
                    }

                    // Score based on the number of channels (e.g., stereo vs. surround)
                    if (format.channelCount == 2) currentScore += 10000;
                    else if (format.channelCount == 6) currentScore += 1000;
                    else if (format.channelCount == 1) currentScore += 100;

                    // Score based on the bitrate (higher is better)
                    if (format.bitrate != Format.NO_VALUE) currentScore += format.bitrate / 1000;

                    // Update best track if the current one has a higher score
                    if (currentScore > bestScore) {
                        bestScore = currentScore;
                        bestTrackGroup = trackGroup;
                        bestTrackIndexInGroup = trackIndex;
                    }
                }
            }

            // Apply the best found track override
            if (bestTrackGroup != null && bestTrackIndexInGroup != C.INDEX_UNSET) {
                // Existing audio overrides are replaced only when a track was found. Otherwise any
                // earlier manual audio override stays in place.
                builder.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                        .addOverride(new TrackSelectionOverride(
                                bestTrackGroup,
                                bestTrackIndexInGroup));
            }
        }
    }

    /**
     * Shows the video track selection dialog.
     * It populates a list of available video qualities and applies the user's choice.
     */
    public void showTrackSelection() {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) return;

        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                List<TrackSelectionOverride> options = new ArrayList<>();
                List<String> labels = new ArrayList<>();

                // Add the "Automatique" option
                labels.add("Automatique");
                // The options list and the labels list stay index-aligned, so a dialog position
                // maps directly to its override. Index 0 is always automatic.
                options.add(null); // null override represents automatic selection

                TrackSelectionParameters currentParams = player.getTrackSelectionParameters();
                int initialCheckedIndex = 0; // Default to "Automatique"

                // Iterate through video tracks and their resolutions
                for (int j = 0; j < mappedTrackInfo.getTrackGroups(i).length; j++) {
                    TrackGroup group = mappedTrackInfo.getTrackGroups(i).get(j);

                    for (int k = 0; k < group.length; k++) {
                        int width = group.getFormat(k).width;
                        int height = group.getFormat(k).height;
                        int bitrate = group.getFormat(k).bitrate;

                        // Skip invalid resolution tracks
                        if (width <= 0 || height <= 0) continue;

                        String resolutionStr = getResolutionLabel(width, height);
                        if (bitrate > 0) {
                            // Integer division truncates the value, e.g. 2500000 bps is shown as
                            // "2500 kbps".
                            resolutionStr += " (" + (bitrate / 1000) + " kbps)";
                        }

                        labels.add(resolutionStr);
                        options.add(new TrackSelectionOverride(group, k));

                        // Find the index of the currently selected override to check the proper item
                        if (!isVideoAuto && currentParams.overrides.containsKey(group)) {
                            TrackSelectionOverride selectedOverride = currentParams.overrides.get(group);
                            if (selectedOverride != null && selectedOverride.trackIndices.contains(k)) {
                                // The entry was just appended, so size() - 1 is its position in
                                // the dialog.
                                initialCheckedIndex = labels.size() - 1;
                            }
                        }
                    }
                }

                final String[] singleChoiceItems = labels.toArray(new String[0]);

                // Build and display the single-choice dialog
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);
                dialogBuilder.setTitle("Sélectionner la qualité vidéo");
                dialogBuilder.setSingleChoiceItems(singleChoiceItems, initialCheckedIndex, (dialog, which) -> {
                    // Here `which` indexes both options and singleChoiceItems. A null entry means
                    // automatic selection.
                    TrackSelectionOverride selectedOverride = options.get(which);
                    TrackSelectionParameters.Builder newParamsBuilder = player.getTrackSelectionParameters().buildUpon();

                    if (selectedOverride == null) {
                        isVideoAuto = true;
                        newParamsBuilder.clearOverridesOfType(C.TRACK_TYPE_VIDEO);
                        // Only video overrides were cleared above, so the audio choice is
                        // recomputed here from the track info captured when the dialog was opened.
                        if (isAudioAuto) {
                            applyBestAudioTrack(newParamsBuilder, mappedTrackInfo);
                        }
                    } else {
                        isVideoAuto = false;
                        newParamsBuilder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                                .addOverride(selectedOverride);
                    }

                    player.setTrackSelectionParameters(newParamsBuilder.build());
                    dialog.dismiss();
                    Toast.makeText(context, "Sélectionné : " + singleChoiceItems[which], Toast.LENGTH_SHORT).show();
                });
                dialogBuilder.setNegativeButton("Annuler", (dialog, which) -> dialog.dismiss());

                AlertDialog dialog = dialogBuilder.create();
                // Focus is given to the list once the dialog is shown, so key navigation starts in
                // the list.
                dialog.setOnShowListener(dialogInterface -> {
                    if (dialog.getListView() != null) {
                        dialog.getListView().setFocusable(true);
                        dialog.getListView().setFocusableInTouchMode(true);
                        dialog.getListView().requestFocus();
                    }
                });
                dialog.show();
                // Only the first video renderer gets a dialog. Unlike the audio dialog, this one
                // can open with only "Automatique" listed.
                return;
            }
        }
    }

    /**
     * Shows the audio track selection dialog.
     * It populates a list of available audio tracks and applies the user's choice.
     */
    public void showAudioTrackSelection() {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo == null) return;

        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
            if (mappedTrackInfo.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                List<TrackSelectionOverride> options = new ArrayList<>();
                List<String> labels = new ArrayList<>();

                labels.add("Automatique");
                options.add(null);

                TrackSelectionParameters currentParams = player.getTrackSelectionParameters();
                int initialCheckedIndex = 0;

                // Iterate through all audio tracks and add them to the list
                for (int j = 0; j < mappedTrackInfo.getTrackGroups(i).length; j++) {
                    TrackGroup group = mappedTrackInfo.getTrackGroups(i).get(j);
                    for (int k = 0; k < group.length; k++) {
                        labels.add(getAudioTrackLabel(group.getFormat(k)));
                        options.add(new TrackSelectionOverride(group, k));

                        if (!isAudioAuto && currentParams.overrides.containsKey(group)) {
                            TrackSelectionOverride selectedOverride = currentParams.overrides.get(group);
                            if (selectedOverride != null && selectedOverride.trackIndices.contains(k)) {
                                initialCheckedIndex = labels.size() - 1;
                            }
                        }
                    }
                }

                // A size of one means the audio renderer has no tracks, because every track is
                // listed here without filtering.
                if (labels.size() <= 1) {
                    Toast.makeText(context, "Aucune autre piste audio disponible.", Toast.LENGTH_SHORT).show();
                    return;
                }

                final String[] singleChoiceItems = labels.toArray(new String[0]);

                // Build and display the single-choice dialog
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.CustomDialogTheme);
                dialogBuilder.setTitle("Sélectionner la piste audio");
                dialogBuilder.setSingleChoiceItems(singleChoiceItems, initialCheckedIndex, (dialog, which) -> {
                    // A null entry means automatic. Choosing it re-runs the scoring instead of
                    // just clearing audio overrides.
                    TrackSelectionOverride selectedOverride = options.get(which);
                    TrackSelectionParameters.Builder newParamsBuilder = player.getTrackSelectionParameters().buildUpon();

                    if (selectedOverride == null) {
                        isAudioAuto = true;
                        // applyBestAudioTrack clears audio overrides itself. This dialog only
                        // opens when at least one track exists, so an override is always applied.
                        applyBestAudioTrack(newParamsBuilder, mappedTrackInfo);
                    } else {
                        isAudioAuto = false;
                        newParamsBuilder.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                                .addOverride(selectedOverride);
                    }

                    player.setTrackSelectionParameters(newParamsBuilder.build());
                    dialog.dismiss();
                    Toast.makeText(context, "Sélectionné : " + singleChoiceItems[which], Toast.LENGTH_SHORT).show();
                });
                dialogBuilder.setNegativeButton("Annuler", (dialog, which) -> dialog.dismiss());

                AlertDialog dialog = dialogBuilder.create();
                dialog.setOnShowListener(dialogInterface -> {
                    if (dialog.getListView() != null) {
                        dialog.getListView().setFocusable(true);
                        dialog.getListView().setFocusableInTouchMode(true);
                        dialog.getListView().requestFocus();
                    }
                });
                dialog.show();
                return;
            }
        }
    }

    /**
     * Helper method to get a user-friendly video resolution label.
     * @param width The video width.
     * @param height The video height.
     * @return The resolution label string.
     */
    private String getResolutionLabel(int width, int height) {
        // Tiers depend on height only, and width is unused. Examples: 2160 gives "4K (2160p)",
        // 1000 gives "720p", and 120 gives "120p".
        if (height >= 2160) {
            return "4K (" + height + "p)";
        } else if (height >= 1440) {
            return "1440p";
        } else if (height >= 1080) {
            return "1080p";
        } else if (height >= 720) {
            return "720p";
        } else if (height >= 480) {
            return "480p";
        } else if (height >= 360) {
            return "360p";
        } else if (height >= 240) {
            return "240p";
        } else if (height >= 144) {
            return "144p";
        } else {
            return height + "p";
        }
    }

    /**
     * Helper method to get a user-friendly label for an audio track format.
     * @param format The audio track's Format object.
     * @return The audio track label string.
     */
    private String getAudioTrackLabel(Format format) {
        StringBuilder labelBuilder = new StringBuilder();

        // Append language if available
        if (format.language != null && !format.language.isEmpty()) {
            // These are exact, case-sensitive matches, unlike the lowercased substring test used
            // for scoring. A tag such as "ara" is therefore shown as it is.
            if (format.language.equals("ar")) {
                labelBuilder.append("Arabe");
            } else if (format.language.equals("en")) {
                labelBuilder.append("Anglais");
            } else if (format.language.equals("fr")) {
                labelBuilder.append("Français");
            } else {
                labelBuilder.append(format.language);
            }
        } else {
            labelBuilder.append("Inconnu");
        }

        // Append channel count info
        if (format.channelCount > 0) {
            labelBuilder.append(", ");
            if (format.channelCount == 1) {
                labelBuilder.append("Mono");
            } else if (format.channelCount == 2) {
                labelBuilder.append("Stéréo");
            } else if (format.channelCount == 6) {
                labelBuilder.append("Son surround 5.1");
            } else {
                labelBuilder.append(format.channelCount).append(" Canaux");
            }
        }

        // Append bitrate info in Mbit/s
        if (format.bitrate > 0) {
            // String.format uses the default locale, so the decimal separator may be a comma.
            // Example: a "fr" stereo track at 192000 bps gives "Français, Stéréo, 0.19 Mbit/s".
            labelBuilder.append(String.format(", %.2f Mbit/s", (double) format.bitrate / 1000000));
        }

        return labelBuilder.toString();
    }
}
