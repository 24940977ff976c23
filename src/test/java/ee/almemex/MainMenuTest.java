/*
 * Tests the main menu of a signed-in account: its buttons, overflow popup, logo taps, start-up
 * alert and account drawer. Each test opens the activity through open, with an is_restart flag and
 * optional extras. It then clicks views and checks the next started activity, dialogs, toasts, or
 * the ProfileRepository from the Injector component. Storage stats are registered in setup, and
 * the drawer tests drop the network so an account switch's sync stops early.
 */
package ee.almemex;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import ee.almemex.inject.Injector;
import ee.almemex.util.ImageQuota;
import ee.almemex.util.ProfileRepository;
import ee.almemex.util.PreferencesProvider;
import ee.almemex.util.StorageKt;
import ee.almemex.util.features.CoreFeature;
import ee.almemex.util.features.FeatureOverrides;
import ee.almemex.util.features.FeatureRegistry;
import ee.almemex.util.features.ToolFeature;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main menu as the launcher opens it for a registered account. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    @Rule
    public final NewProcess process = new NewProcess();

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainMenu> controller;
    private MainMenu menu;

    @Before
    public void registered() {
        TestAccounts.signIn(context, "Oak Ltd");
        // Registers 100,000 total, free and available blocks for the storage path, so StatFs reads
        // there get these figures.
        ShadowStatFs.registerStats(new File(StorageKt.getStoragePath(context)), 100_000, 100_000, 100_000);
    }

    /** A restart skips the start-up steps, which have their own test. */
    private void open(boolean restart, Intent extras) {
        // Extras are merged after is_restart is put, so an extras intent carrying that key would
        // replace the flag.
        Intent intent = new Intent(context, MainMenu.class).putExtra("is_restart", restart);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup runs create, start and resume, so the menu is visible and clickable when open
        // returns.
        controller = Robolectric.buildActivity(MainMenu.class, intent).setup();
        menu = controller.get();
    }

    private ProfileRepository accounts() {
        return Injector.component().profileRepository();
    }

    private String nextScreen() {
        // Takes the started intent off the queue, then pauses and resumes the menu as coming back
        // from that screen would. The next click therefore starts from a resumed menu.
        Intent next = shadowOf(menu).getNextStartedActivity();
        controller.pause().resume();
        return next.getComponent().getClassName();
    }

    @Test
    public void buttonsOpenTheirScreensOncePermitted() {
        open(true, null);
        menu.findViewById(R.id.bottomPanel).performClick();
        // The capture button first asks for permissions, under request code 7.
        ShadowActivity.PermissionsRequest asked = shadowOf(menu).getLastRequestedPermission();
        assertEquals(7, asked.requestCode);

        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Each 0 is PERMISSION_GRANTED, one for each of the three requested permissions. The grant
        // on the shadow application keeps later permission checks consistent with this result.
        menu.onRequestPermissionsResult(7, asked.requestedPermissions, new int[]{0, 0, 0});
        ShadowActivity.IntentForResult capture = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        // Capture opens for result with request code 3 and carries a measurement extra. The pause
        // and resume after it stand in for returning to the menu.
        assertEquals(3, capture.requestCode);
        assertNotNull(capture.intent.getSerializableExtra("measurement"));
        controller.pause().resume();

        menu.findViewById(R.id.topPanel).performClick();
        assertEquals(ResultsActivity.class.getName(), nextScreen());
        menu.findViewById(R.id.hintText).performClick();
        assertEquals(TutorialSelectionActivity.class.getName(), nextScreen());
        menu.findViewById(R.id.confirmButton).performClick();
        assertEquals(PaymentActivity.class.getName(), nextScreen());
    }

    private void chooseFromOverflow(int itemId) {
        // closeButton opens the overflow popup. The popup's listener is then called directly with
        // the found item, since the shadow popup is not clicked on screen.
        menu.findViewById(R.id.closeButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    @Test
    public void overflowMenuOpensSettingsAboutAndCalibration() {
        open(true, null);
        // Item ids are taken as they stand: permissionsItem leads to account settings, cameraItem
        // to a dialog, and signOutItem to calibration.
        chooseFromOverflow(R.id.permissionsItem);
        assertEquals(AccountSettingsActivity.class.getName(), nextScreen());

        chooseFromOverflow(R.id.cameraItem);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        chooseFromOverflow(R.id.signOutItem);
        ShadowActivity.IntentForResult calibrate = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(CalibrateActivity.class.getName(), calibrate.intent.getComponent().getClassName());
        // Returning RESULT_OK from calibration makes the menu show the calibrated toast.
        shadowOf(menu).receiveResult(calibrate.intent, Activity.RESULT_OK, null);
        assertEquals(context.getString(R.string.calibrated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void personalAccountsSeeTheirRemainingImages() {
        PreferencesProvider.getPreferences(context).edit().putBoolean("is_personal", true).commit();
        // The 12 remaining images are set before opening, so the first render of a personal
        // account shows that count.
        ImageQuota.setRemainingImages(context, 12);
        open(true, null);
        TextView remaining = menu.findViewById(R.id.textRemainingImages);
        assertEquals(context.getString(R.string.imagesUploading, 12), remaining.getText().toString());

        PreferencesProvider.getPreferences(context).edit().putBoolean("is_personal", false).commit();
        // is_personal is changed while the menu is open and the main looper is idled. The
        // remaining-images row then disappears without the menu being reopened.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, menu.findViewById(R.id.layoutRemainingImages).getVisibility());
    }

    @Test
    public void fiveQuickTapsOnTheLogoShareTheLogs() {
        open(true, null);
        View logo = menu.findViewById(R.id.previewImage);
        // Four taps must start nothing; the fifth opens a chooser wrapping an ACTION_SEND_MULTIPLE
        // intent.
        for (int i = 0; i < 4; i++) {
            logo.performClick();
        }
        assertEquals(null, shadowOf(menu).peekNextStartedActivity());
        logo.performClick();
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
    }

    @Test
    public void aFreshStartShowsTheAlertMessage() {
        // AUTOMATIC_SYNC goes in the first list of the overrides. The menu is opened with
        // is_restart false so the start-up steps run and show the alert_message extra.
        FeatureRegistry.INSTANCE.setFeatureOverrides(new FeatureOverrides(
                Collections.singletonList(ToolFeature.AUTOMATIC_SYNC), Collections.emptyList()));
        open(false, new Intent().putExtra("alert_message", "Server maintenance tonight"));
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.popup_message);
        assertEquals("Server maintenance tonight", message.getText().toString());
        // Exactly one shown dialog means the alert was the only popup this fresh start raised.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theAccountDrawerListsSwitchesAndDeletesAccounts() {
        FeatureRegistry.INSTANCE.setFeatureOverrides(new FeatureOverrides(Collections.emptyList(),
                Collections.singletonList(CoreFeature.MULTIPLE_ACCOUNTS)));
        // A second account is added before opening, so the drawer lists two accounts.
        int second = TestAccounts.add(context, "Birch AS");
        open(true, null);
        // No network, so the switch's sync stops at its connection check.
        shadowOf(context.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);

        // The drawer on screen holds the menu and the account list the menu fills.
        DrawerLayout drawer = (DrawerLayout) ((ViewGroup) menu.findViewById(android.R.id.content)).getChildAt(0);
        // Finding bottomPanel inside this view confirms that the content view's first child is the
        // drawer holding the menu.
        assertNotNull(drawer.findViewById(R.id.bottomPanel));
        menu.findViewById(R.id.layoutCurrentAccount).performClick();

        ListView list = drawer.findViewById(R.id.list_accounts);
        // Header, two accounts, footer.
        assertEquals(4, list.getCount());
        // Position 2 is the second account, after the header row. Clicking it switches both the
        // current id and the shown account name.
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        assertEquals(second, accounts().getCurrentId(context));
        TextView current = menu.findViewById(R.id.textCurrentAccount);
        assertEquals("Birch AS", current.getText().toString());

        // Long-clicking position 1, the first account, and choosing delete from its popup leaves
        // only the second id. The list shrinks from 4 rows to 3.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1,
                list.getItemIdAtPosition(1));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete));
        assertEquals(Collections.singletonList(second), accounts().getProfileIds(context));
        assertEquals(3, list.getCount());
    }

    @Test
    public void deletingTheAccountInUseGoesOnWithTheOtherAccount() {
        FeatureRegistry.INSTANCE.setFeatureOverrides(new FeatureOverrides(Collections.emptyList(),
                Collections.singletonList(CoreFeature.MULTIPLE_ACCOUNTS)));
        int second = TestAccounts.add(context, "Birch AS");
        open(true, null);
        shadowOf(context.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        menu.findViewById(R.id.layoutCurrentAccount).performClick();

        // Oak Ltd, the account in use, is the first in the list.
        ListView list = menu.findViewById(R.id.list_accounts);
        // Deleting the account in use must move the current id and its shown name to the remaining
        // account.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1,
                list.getItemIdAtPosition(1));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_delete));
        assertEquals(second, accounts().getCurrentId(context));
        TextView current = menu.findViewById(R.id.textCurrentAccount);
        assertEquals("Birch AS", current.getText().toString());
    }
}
