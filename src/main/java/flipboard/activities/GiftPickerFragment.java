/*
 * Shows a persona picker for sending a gift of Flipboard, fills it from a JSON content file and,
 * when a persona is chosen, opens the compose screen with that persona and finishes the host
 * activity. onCreate logs an enter event and bumps a shared-preferences view counter, and
 * shouldShowBanner reads that same counter against a config limit. onDestroy logs a matching exit
 * event that records whether a persona was picked. Load errors show a toast and close the host
 * activity.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.gui.GiftPickerView;
import flipboard.json.JsonMapper;
import flipboard.model.GiftOfFlipboardPersonaTile;
import flipboard.model.GiftOfFlipboardPersonas;
import flipboard.service.ContentLoadListener;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ShareControllerFactory;

/**
 * Fragment which contains a {@link GiftPickerView}
 */
public final class GiftPickerFragment extends FlipboardFragment {
    private String navFrom;
    GiftPickerView picker;
    boolean itemPicked;
    String targetId;

    /**
     * @param navFrom nav_from string to be used for usage tracking
     * @return new instance of {@link GiftPickerFragment}
     */
    public static GiftPickerFragment newInstance(String navFrom) {
        GiftPickerFragment fragment = new GiftPickerFragment();
        Bundle args = new Bundle(1);
        args.putString("argument_nav_from", navFrom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments bundle set by newInstance; a fragment built another way has no
        // arguments here.
        navFrom = getArguments().getString("argument_nav_from");

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.gift_picker)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit();

        // Increment count for gift flipboard dialog as it is now viewed
        int count = FlipboardManager.instance.sharedPreferences.getInt("pref_num_times_gift_picker_displayed", 0);
        // Counts one view each time the fragment is created. shouldShowBanner compares this stored
        // total with its configured limit.
        FlipboardManager.instance.sharedPreferences.edit().putInt("pref_num_times_gift_picker_displayed", count + 1).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code rather than inflated, so the inflater and container are not
        // used.
        picker = new GiftPickerView(getContext(), new GiftPickerView.Callback() {
            @Override
            public void closeClicked() {
                GiftPickerFragment.this.getActivity().finish();
            }

            @Override
            public void itemSelected(GiftOfFlipboardPersonaTile persona) {
                // Read later by onDestroy to pick the exit event's success value and whether to
                // record the chosen persona.
                itemPicked = true;
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Intent launchIntent = ComposeActivity.getLaunchIntent(activity, ShareControllerFactory.ShareDestination.FLIPBOARD, targetId, null, "", "", null, navFrom, false);
                    if (launchIntent != null) {
                        // The selected tile travels to the compose screen as the "personaConfig"
                        // extra.
                        launchIntent.putExtra("personaConfig", persona);
                    }
                    activity.startActivityForResult(launchIntent, 0);
                    // Finishing right after launching compose keeps the picker off the back stack,
                    // so Back from compose does not return to it.
                    activity.finish();
                }
            }
        });

        FlipboardManager.instance.loadContent("gift-of-flipboard-personas.json", new ContentLoadListener() {
            @Override
            public void onLoaded(String url, @NonNull byte[] content, boolean fromNetwork) {
                // A null parse result is handled like a load error, so the user gets a toast
                // instead of an empty picker.
                final GiftOfFlipboardPersonas personas = JsonMapper.fromJson(content, GiftOfFlipboardPersonas.class);
                if (personas != null) {
                    // The picker is a view, so setPersonas is posted to the UI thread because the
                    // loader callback may run on another thread.
                    FlipboardManager.instance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            picker.setPersonas(personas.personas);
                        }
                    });
                } else {
                    showError(R.string.compose_url_shorten_error);
                }
            }

            @Override
            public void onError(String url) {
                showError(R.string.compose_url_shorten_error);
            }

            @Override
            public void onUnavailable(String url) {
                showError(R.string.under_construction_msg);
            }

            private void showError(@StringRes final int msgRes) {
                FlipboardManager.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The host must be a FlipboardActivity for its toast helper. A null
                        // activity means the fragment is detached, so nothing is shown.
                        FlipboardActivity activity = (FlipboardActivity) GiftPickerFragment.this.getActivity();
                        if (activity != null) {
                            String message = activity.getString(msgRes);
                            activity.getToastHelper().showMessage(R.drawable.progress_fail, message);
                            // Every error path closes the host activity after the toast.
                            activity.finish();
                        }
                    }
                });
            }
        });

        return picker;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null picker means onCreateView never ran, so no exit event is logged for a view that
        // was never shown.
        if (picker != null) {
            UsageEvent exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.gift_picker);

            if (itemPicked) {
                // selectedPersona is read only after a pick, when the view has a selection to
                // report.
                exitEvent.set(UsageEvent.CommonEventData.method, picker.selectedPersona.title);
            }

            if (targetId != null) {
                exitEvent.set(UsageEvent.CommonEventData.target_id, targetId);
            }
            // Success is logged as 1 when a persona was picked and 0 when the screen closed
            // without one.
            exitEvent.set(UsageEvent.CommonEventData.success, itemPicked ? 1 : 0);
            exitEvent.submit();
        }
    }

    /**
     * @return true if the gift of flipboard banner should be shown
     */
    public static boolean shouldShowBanner() {
        final FlipboardManager fm = FlipboardManager.instance;
        int numberOfTimesToShowGiftbar = fm.getConfigSetting().NumberOfTimesToShowGiftOfFlipboardNotificationsBanner;
        // All four checks must pass. For example, with a limit of 3 and a stored count of 2 the
        // banner shows; after one more picker view the count becomes 3 and the banner stops, as it
        // also does once the user closes it.
        return fm.isGiftOfFlipboardAvailable()
                && fm.getConfigSetting().EnableGiftOfFlipboardSendFlow
                && !fm.sharedPreferences.getBoolean("pref_user_closed_gift_banner", false)
                && fm.sharedPreferences.getInt("pref_num_times_gift_picker_displayed", 0) < numberOfTimesToShowGiftbar;
    }
}
