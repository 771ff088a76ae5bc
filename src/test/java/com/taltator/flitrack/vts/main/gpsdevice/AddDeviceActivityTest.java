/*
 * Robolectric tests drive AddDeviceActivity as a user would, against StandInServer. Each test logs
 * in through open, which builds the activity, waits until the vehicle-model and time-zone spinners
 * hold data, and lays the screen out so spinner selections reach their listeners. Choices go
 * through the DeviceScreens helpers, and the test waits for the lists each choice loads before
 * checking panels, toasts, snackbars, started activities and whether the screen finishes. setUp
 * starts the server and sets a Robolectric system property. tearDown clears that property and the
 * attachment list kept on Constants, so one test's state does not reach the next.
 */
package com.taltator.flitrack.vts.main.gpsdevice;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.taltator.flitrack.vts.StandInServer;
import com.taltator.flitrack.vts.extra.AppPreferences;
import com.taltator.flitrack.vts.extra.Constants;
import com.taltator.flitrack.vts.roomdatabase.entity.AttachmentItem;
import com.taltator.mytrack.vts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.taltator.flitrack.vts.main.gpsdevice.DeviceScreens.choose;
import static com.taltator.flitrack.vts.main.gpsdevice.DeviceScreens.names;
import static com.taltator.flitrack.vts.main.gpsdevice.DeviceScreens.pick;
import static com.taltator.flitrack.vts.main.gpsdevice.DeviceScreens.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {
    /**
     * Application context taken in setUp, used to read AppPreferences and to reach the
     * connectivity service.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Started before anything else so that open and every idleUntil call have a server to
        // answer them.
        StandInServer.start();
        app = ApplicationProvider.getApplicationContext();
        // spinner selection as the framework makes it: heard at the next layout, with the row's
        // view, and not at all in an empty list (Robolectric's default calls the listener at once)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() {
        // Cleared so that tests run later in the same JVM get Robolectric's default spinner
        // behaviour again.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        // The attachment list sits on the Constants singleton and outlives each activity. Without
        // this, items added in one test would count in the next test's document total.
        Constants.INSTANCE.getAttachmentItems().clear();
    }

    /** Logs the user in and opens the screen once its form data is in. */
    private AddDeviceActivity open(String user, String password) throws Exception {
        // The login happens before the activity is built, because the panels these tests check
        // differ by the logged-in user.
        StandInServer.logIn(user, password);
        // setup() runs the activity through create, start, resume and visible, so the screen's
        // first requests are already out when the wait below begins.
        AddDeviceActivity screen = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        Spinner vehicleModels = screen.findViewById(R.id.sp_vehicle_model);
        // Both adapters are awaited because they fill separately; waiting on one only could let a
        // test read the other while it is still empty.
        StandInServer.idleUntil(() -> vehicleModels.getAdapter().getCount() > 0
                && ((Spinner) screen.findViewById(R.id.sp_time_zone)).getAdapter().getCount() > 0);
        // Idles the main looper for 100 ms so the pending layout runs and, with real spinner
        // selection, the first selections are delivered.
        DeviceScreens.layOut();
        return screen;
    }

    /** Chooses the reseller North Tracking and waits for the lists it brings: companies, device models, themes. */
    private static void chooseReseller(Activity screen) throws InterruptedException {
        choose(screen.findViewById(R.id.sp_reseller), "North Tracking");
        // The counts include the leading entries: 4 companies are Select, Add New and two names;
        // there are 3 device models and 2 themes.
        StandInServer.idleUntil(() -> ((Spinner) screen.findViewById(R.id.sp_company)).getAdapter().getCount() == 4
                && ((AutoCompleteTextView) screen.findViewById(R.id.act_device_model)).getAdapter().getCount() == 3
                && ((Spinner) screen.findViewById(R.id.sp_theme)).getAdapter().getCount() == 2);
    }

    /**
     * Works for any TextView by id, EditText included, since EditText extends TextView.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void theFormComesFromTheServerAndFollowsTheUserType() throws Exception {
        AddDeviceActivity screen = open("demo", "demo123");
        // The demo user gets the reseller and company panels and has no project to choose.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.panel_reseller).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.panel_company).getVisibility());
        assertEquals(Arrays.asList("Select", "North Tracking", "South Telematics"), names(screen.findViewById(R.id.sp_reseller)));
        assertEquals(Arrays.asList("Select", "Tata Ace", "Ashok Leyland Dost"), names(screen.findViewById(R.id.sp_vehicle_model)));
        // the time zone with id 0 is chosen first
        assertEquals("(UTC) Greenwich", ((Spinner) screen.findViewById(R.id.sp_time_zone)).getSelectedItem().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.panel_project).getVisibility());
        // Although the project panel stays hidden, a project id is already in preferences once
        // open returns.
        assertEquals("16", AppPreferences.getInstance(app).getProjectId());

        // a company admin works for the first company: its branches and users load, no panels
        screen = open("fleetadmin", "admin123");
        Spinner branches = screen.findViewById(R.id.sp_branch);
        Spinner users = screen.findViewById(R.id.sp_user);
        Spinner projects = screen.findViewById(R.id.sp_project_clasification);
        // The admin's company lists arrive after open returns, so this wait has its own counts:
        // branches are Select, Add New and two names; users are Select and two names; the two
        // projects have no leading entry.
        StandInServer.idleUntil(() -> branches.getAdapter().getCount() == 4 && users.getAdapter().getCount() == 3
                && projects.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Select", "Add New", "Delhi Depot", "Gurgaon Yard"), names(branches));
        assertEquals(Arrays.asList("Select", "metro.ops", "metro.night"), names(users));
        assertEquals(View.GONE, screen.findViewById(R.id.panel_reseller).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.panel_company).getVisibility());
        // two projects: the user chooses
        assertEquals(View.VISIBLE, screen.findViewById(R.id.panel_project).getVisibility());
        assertEquals(Arrays.asList("Fleet", "School Buses"), names(projects));

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the next screen find no connection while it is being set up.
        shadowOf(manager).setActiveNetworkInfo(null);
        // Built without open, because the screen is expected to toast and finish during setup
        // instead of loading lists.
        AddDeviceActivity offline = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertTrue(offline.isFinishing());
    }

    @Test
    public void aResellerBringsItsListsAndACompanyItsBranchesAndUsers() throws Exception {
        AddDeviceActivity screen = open("demo", "demo123");
        chooseReseller(screen);
        Spinner companies = screen.findViewById(R.id.sp_company);
        assertEquals(Arrays.asList("Select", "Add New", "Metro Logistics", "City Buses"), names(companies));
        assertEquals(Arrays.asList("Blue", "Dark"), names(screen.findViewById(R.id.sp_theme)));

        // a branch chosen under one company does not narrow the next company's users
        choose(companies, "Metro Logistics");
        Spinner users = screen.findViewById(R.id.sp_user);
        Spinner branches = screen.findViewById(R.id.sp_branch);
        // Metro Logistics yields 3 users and 4 branch entries, and both must be in before a branch
        // can be chosen from them.
        StandInServer.idleUntil(() -> users.getAdapter().getCount() == 3 && branches.getAdapter().getCount() == 4);
        choose(branches, "Delhi Depot");
        choose(companies, "City Buses");
        // The new counts belong to City Buses: 2 users and 3 branch entries, with no filter left
        // over from the branch chosen earlier.
        StandInServer.idleUntil(() -> users.getAdapter().getCount() == 2 && branches.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Select", "Add New", "Main Garage"), names(branches));
        assertEquals(Arrays.asList("Select", "city.ops"), names(users));
        // The company name panel stays hidden while a listed company is chosen.
        assertEquals(View.GONE, screen.findViewById(R.id.panel_company_name).getVisibility());

        // Choosing Add New in either spinner shows the matching name panel.
        choose(screen.findViewById(R.id.sp_branch), "Add New");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.panel_branch_name).getVisibility());
        choose(companies, "Add New");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.panel_company_name).getVisibility());
    }

    @Test
    public void aPickedModelBringsItsPortsIntoTheSheet() throws Exception {
        AddDeviceActivity screen = open("demo", "demo123");
        chooseReseller(screen);
        AutoCompleteTextView model = screen.findViewById(R.id.act_device_model);
        View ports = screen.findViewById(R.id.tvPortAllocation);

        // Typed text that was not picked from the list does not count as a chosen model, so the
        // port click only shows a toast.
        model.setText("TK");
        ports.performClick();
        assertEquals("Please select a device model from the list", ShadowToast.getTextOfLatestToast());

        model.setText("");
        pick(model, "GT-06 Basic");
        // The wait is on the port request being made, because GT-06 Basic brings no rows that
        // could be counted.
        StandInServer.idleUntil(() -> StandInServer.calls().contains("getPortSpecification"));
        ports.performClick();
        assertEquals("No port data for this device model", ShadowToast.getTextOfLatestToast());

        model.setText("");
        pick(model, "TK-103");
        RecyclerView rows = screen.findViewById(R.id.rv_port_allocation);
        // TK-103 has two port rows; once they are in, the sheet should be expanded and the toolbar
        // hidden.
        StandInServer.idleUntil(() -> rows.getAdapter().getItemCount() == 2);
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(screen.findViewById(R.id.view_port_specification));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        assertEquals(View.GONE, screen.findViewById(R.id.toolbar).getVisibility());
        // The RecyclerView is measured and laid out by hand, at 1000 by 1000, so that its rows
        // exist as child views.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        // In each row the second child is the port spinner.
        Spinner firstPort = (Spinner) ((ViewGroup) rows.getChildAt(0)).getChildAt(1);
        assertEquals(Arrays.asList("Select", "DIN 1", "DIN 2"), names(firstPort));
        choose(firstPort, "DIN 2");

        // Confirming in the sheet collapses it, and the port field then shows 1 for the one port
        // chosen.
        screen.findViewById(R.id.img_select_port).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        assertEquals("1", text(screen, R.id.tvPortAllocation));
    }

    @Test
    public void theExpiryDateAndTheDocuments() throws Exception {
        AddDeviceActivity screen = open("demo", "demo123");
        CompoundButton licence = screen.findViewById(R.id.ch_vehicle_licence);
        licence.setChecked(true);
        // Checking the licence box shows the expiry panel.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.panel_expire_date).getVisibility());
        screen.findViewById(R.id.ed_expire_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 5 is the sixth month and appears as 06 in the
        // day-month-year field.
        picker.updateDate(2026, 5, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click left queued before the field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("30-06-2026", text(screen, R.id.ed_expire_date));
        // Unchecking the box hides the panel and also clears the date.
        licence.setChecked(false);
        assertEquals(View.GONE, screen.findViewById(R.id.panel_expire_date).getVisibility());
        assertEquals("", text(screen, R.id.ed_expire_date));

        // documents belong to a company
        chooseReseller(screen);
        // With a reseller chosen but no company, the add button only shows a snackbar and starts
        // nothing.
        screen.findViewById(R.id.img_document_add).performClick();
        StandInServer.idleUntil(() -> snackbar(screen, "Please select a company") != null);
        assertNull(shadowOf(screen).getNextStartedActivity());

        choose(screen.findViewById(R.id.sp_company), "Metro Logistics");
        screen.findViewById(R.id.img_document_add).performClick();
        // peek leaves the intent queued, so getNextStartedActivity below still finds it.
        StandInServer.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent documents = shadowOf(screen).getNextStartedActivity();
        assertEquals(ObjectDocumentActivity.class.getName(), documents.getComponent().getClassName());
        // The document types are in preferences by the time the documents screen starts; two are
        // expected, the first named Insurance.
        assertEquals(2, AppPreferences.getInstance(app).getDocumentTypes().size());
        assertEquals("Insurance", AppPreferences.getInstance(app).getDocumentTypes().get(0).getName());

        // One live item and one deleted item are put in the shared list before the result comes
        // back; a count of 1 shows that deleted items are left out.
        Constants.INSTANCE.getAttachmentItems().add(new AttachmentItem());
        AttachmentItem deleted = new AttachmentItem();
        deleted.isDeleted = true;
        Constants.INSTANCE.getAttachmentItems().add(deleted);
        // Delivers RESULT_OK for the documents intent, as if the documents screen had returned.
        shadowOf(screen).receiveResult(documents, Activity.RESULT_OK, null);
        assertEquals("1", text(screen, R.id.tvDocuments));

        // before a reseller is chosen there is no company to choose
        AddDeviceActivity fresh = open("demo", "demo123");
        fresh.findViewById(R.id.img_document_add).performClick();
        // snackbar returns the last text shown, so the equality proves the expected message
        // appeared within its wait.
        assertEquals("Please select a company", snackbar(fresh, "Please select a company"));
        assertNull(shadowOf(fresh).getNextStartedActivity());

        // a company admin's documents go to the company the form binds, with no company panel
        AddDeviceActivity admin = open("fleetadmin", "admin123");
        admin.findViewById(R.id.img_document_add).performClick();
        StandInServer.idleUntil(() -> shadowOf(admin).peekNextStartedActivity() != null);
        // The admin's intent carries the int extra vehicleId, expected to be 21; 0 is only the
        // default for an absent extra.
        assertEquals(21, shadowOf(admin).getNextStartedActivity().getIntExtra("vehicleId", 0));
    }

    @Test
    public void savingChecksTheFormInOrderThenCreatesTheDevice() throws Exception {
        AddDeviceActivity screen = open("demo", "demo123");
        // Clicking the menu item through the shadow runs the screen's save handler.
        Runnable save = () -> shadowOf(screen).clickMenuItem(R.id.menu_save);

        // Each save stops at the first check that fails, so the test fills one field at a time and
        // expects the next message.
        save.run();
        assertEquals("Please select a reseller", snackbar(screen, "Please select a reseller"));
        // the save reads the lists that the reseller brings: they are in before the user goes on
        chooseReseller(screen);
        save.run();
        assertEquals("Please select a company", snackbar(screen, "Please select a company"));
        choose(screen.findViewById(R.id.sp_company), "Add New");
        save.run();
        assertEquals("Please enter the company name", snackbar(screen, "Please enter the company name"));
        // a new company's branch is a new branch too
        type(screen, R.id.ed_company, "Lakeside Movers");
        save.run();
        assertEquals("Please select a branch", snackbar(screen, "Please select a branch"));
        // After switching to a listed company and waiting for its lists, the branch check fails
        // again, since nothing is chosen in the new branch list.
        choose(screen.findViewById(R.id.sp_company), "Metro Logistics");
        StandInServer.idleUntil(() -> ((Spinner) screen.findViewById(R.id.sp_branch)).getAdapter().getCount() == 4
                && ((Spinner) screen.findViewById(R.id.sp_user)).getAdapter().getCount() == 3);
        save.run();
        assertEquals("Please select a branch", snackbar(screen, "Please select a branch"));
        choose(screen.findViewById(R.id.sp_branch), "Add New");
        save.run();
        assertEquals("Please enter the branch name", snackbar(screen, "Please enter the branch name"));
        type(screen, R.id.ed_branch, "North Yard");
        save.run();
        assertEquals("Please enter the vehicle number", snackbar(screen, "Please enter the vehicle number"));
        type(screen, R.id.ed_vehicle_number, "DL09ZZ0001");
        save.run();
        assertEquals("Please enter the vehicle name", snackbar(screen, "Please enter the vehicle name"));
        type(screen, R.id.ed_vehicle_name, "Van 9");
        save.run();
        assertEquals("Please select a vehicle model", snackbar(screen, "Please select a vehicle model"));
        choose(screen.findViewById(R.id.sp_vehicle_model), "Tata Ace");
        save.run();
        // The SIM number is checked for validity, not only for being present.
        assertEquals("Please enter a valid SIM number", snackbar(screen, "Please enter a valid SIM number"));
        type(screen, R.id.ed_sim_number, "9811000009");
        save.run();
        assertEquals("Please enter the IMEI number", snackbar(screen, "Please enter the IMEI number"));
        type(screen, R.id.ed_imei_number, "358240051111110");
        save.run();
        assertEquals("Please select a device model from the list", snackbar(screen, "Please select a device model from the list"));
        AutoCompleteTextView model = screen.findViewById(R.id.act_device_model);
        // Part of a model name that matches no entry is refused. This message comes as a toast,
        // while an empty field gets a snackbar.
        model.setText("TK-1");
        save.run();
        assertEquals("Please select a device model from the list", ShadowToast.getTextOfLatestToast());
        pick(model, "TK-103");
        ((CompoundButton) screen.findViewById(R.id.ch_vehicle_licence)).setChecked(true);
        save.run();
        assertEquals("Please select the expiry date", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.ed_expire_date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the server refuses an IMEI that is already fitted
        save.run();
        // The refusal comes as a toast, and the screen stays open so another IMEI can be tried.
        StandInServer.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("A device with IMEI"));
        assertFalse(screen.isFinishing());

        type(screen, R.id.ed_imei_number, "358240059999990");
        // With an IMEI the server has not seen, the success toast comes and the screen finishes.
        save.run();
        StandInServer.idleUntil(() -> "Device added successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.isFinishing());
    }
}
