package com.welnelio.yimresearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.welnelio.yimresearch.fragments.PointCardLineFragment;
import com.welnelio.yimresearch.fragments.PointDonationFragment;
import com.welnelio.yimresearch.fragments.PointExchangeFragment;
import com.welnelio.yimresearch.fragments.PointLazadaFragment;
import com.welnelio.yimresearch.fragments.PointPaypalCashCardFragment;
import com.welnelio.yimresearch.fragments.PointShopeeFragment;
import com.welnelio.yimresearch.fragments.PointTrueMoneyWalletFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import stub.start.AppDriver;

public class PointExchangeTest extends AppTestBase {
    private static final String SELECT_VALUE = "กรุณาเลือกมูลค่า";
    private static final String MEMBER = "สมาชิกได้รับส่วนลด 10%";
    private static final String NO_CONNECTION = "ไม่มีการเชื่อมต่ออินเทอร์เน็ต";
    private static final String UNEXPECTED = "เกิดข้อผิดพลาด กรุณาลองใหม่";

    /** From the drawer's points page: a wrong password and a wrong birthday are told on their
     *  fields; the right ones open the chosen method's screen with its prices and discount. */
    @Test
    public void gateTellsWrongPasswordAndBirthdayThenOpensTheChosenMethod() throws Exception {
        Activity home = logIn("demo", "demo1234");
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_exchange_point, 0);
        driver.settle();
        home.findViewById(R.id.point_exchange).performClick();
        driver.settle();
        assertTrue(outer() instanceof PointExchangeFragment);

        View gate = confirm("wrong-pass", 1990, 5, 21, R.id.phone_card);
        assertEquals("รหัสผ่านไม่ถูกต้อง", fieldError(gate, R.id.til_point_password));
        gate = confirm("demo1234", 1990, 5, 22, R.id.phone_card);
        assertEquals("วันเกิดไม่ถูกต้อง", fieldError(gate, R.id.til_point_birthday));
        assertNull(fieldError(gate, R.id.til_point_password));

        View card = confirm("demo1234", 1990, 5, 21, R.id.phone_card);
        assertTrue(outer() instanceof PointCardLineFragment);
        List<String> texts = AppDriver.texts(card);
        assertTrue(texts.toString(), texts.contains("บัตรเติมเงินส่งเป็นรหัสทาง SMS ไปยังหมายเลขของคุณ")
                && texts.contains(MEMBER) && texts.contains("50 บาท - 225 คะแนน")
                && texts.contains("300 บาท - 1350 คะแนน"));
        assertEquals(5000, server.user("demo").getInt("Point"));
    }

    /** A user without an approved ID card must attach its photo; it is uploaded before the method opens. */
    @Test
    public void idCardPhotoIsUploadedWhenAsked() throws Exception {
        gate("somsri", "somsri1234");
        View gate = confirm("somsri1234", 1995, 8, 12, R.id.line);
        assertEquals("กรุณาอัปโหลดรูปบัตรประชาชน", error(gate));
        assertTrue(outer() instanceof PointExchangeFragment);

        BufferedImage image = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        Uri picked = Uri.parse("content://media/external/images/media/77");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gate.findViewById(R.id.img_preview_id).performClick();
        driver.settle();
        Intent chooser = driver.outside.get(driver.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(driver.current()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        driver.settle();

        finish(gate);
        assertTrue(outer() instanceof PointCardLineFragment);
        JSONObject idCard = server.user("somsri").getJSONObject("idCard");
        assertEquals("1", idCard.getString("status"));
        assertEquals("1234567890123", idCard.getString("number"));
        assertTrue(idCard.getString("image").length() > 0);
    }

    /** LINE: an unchosen amount is told; the label shows the member's discounted price and the
     *  server charges just that. */
    @Test
    public void lineChargesTheDiscountedAmountItShows() throws Exception {
        gate("demo", "demo1234");
        View line = finish(confirm("demo1234", 1990, 5, 21, R.id.line));
        assertEquals(SELECT_VALUE, error(line));
        List<String> texts = AppDriver.texts(line);
        assertTrue(texts.toString(), texts.contains(MEMBER) && texts.contains("100 บาท - 450 คะแนน"));
        tap(line, R.id.grp_price, 500);
        finish(line);
        charged(5000, 450, "line", 500);
    }

    /** PayPal needs its account; an amount above the balance is refused as the server answers; the
     *  cash card asks no account and shows the fee note. */
    @Test
    public void paypalAboveTheBalanceIsRefusedAndCashCardNeedsNoAccount() throws Exception {
        gate("demo", "demo1234");
        View paypal = finish(confirm("demo1234", 1990, 5, 21, R.id.paypal));
        assertEquals("กรุณากรอกชื่อบัญชี", fieldError(paypal, R.id.til_paypal_username));
        assertEquals(SELECT_VALUE, error(paypal));
        assertTrue(AppDriver.texts(paypal).contains("900 บาท (ได้รับจริง 850.5 บาท) - 4050 คะแนน"));
        ((EditText) paypal.findViewById(R.id.paypal_username)).setText("demo@example.com");
        tap(paypal, R.id.grp_price, 9000);
        finish(paypal);
        assertEquals("คะแนนของคุณไม่เพียงพอ", error(paypal));
        assertEquals(5000, server.user("demo").getInt("Point"));
        tap(paypal, R.id.grp_price, 4500);
        finish(paypal);
        charged(5000, 4050, "paypal", 4500);

        View card = confirm("demo1234", 1990, 5, 21, R.id.cashcard);
        assertEquals(View.VISIBLE, card.findViewById(R.id.noted_fee).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.til_paypal_username).getVisibility());
        tap(card, R.id.grp_price, 250);
        finish(card);
        charged(950, 225, "truemoney", 250);
    }

    /** Lazada, Shopee (after its type) and the donations (after their cause) each send their own type. */
    @Test
    public void lazadaShopeeAndDonationSendTheirTypeAndAmount() throws Exception {
        gate("demo", "demo1234");
        View lazada = finish(confirm("demo1234", 1990, 5, 21, R.id.lazada));
        assertEquals(SELECT_VALUE, error(lazada));
        assertTrue(AppDriver.texts(lazada).contains(MEMBER));
        tap(lazada, R.id.grp_price, 500);
        finish(lazada);
        charged(5000, 450, "lazada", 500);

        View shopee = finish(confirm("demo1234", 1990, 5, 21, R.id.shopee));
        assertEquals(SELECT_VALUE, error(shopee));
        tap(shopee, R.id.grp_type, 1);
        assertEquals(2, ((RadioGroup) shopee.findViewById(R.id.grp_price)).getChildCount());
        assertTrue(AppDriver.texts(shopee).contains(MEMBER));
        tap(shopee, R.id.grp_price, 1000);
        finish(shopee);
        charged(4550, 900, "shopeeMallEVoucher", 1000);

        View donation = finish(confirm("demo1234", 1990, 5, 21, R.id.donation));
        assertEquals("กรุณาเลือกประเภท", error(donation));
        tap(donation, R.id.grp_type, 1);
        assertTrue(AppDriver.texts(donation).contains(MEMBER));
        tap(donation, R.id.grp_price, 100);
        finish(donation);
        charged(3650, 90, "donation2", 100);
    }

    /** TrueMoney Wallet lists the wallet's own table, asks name, phone and consent, and sends only
     *  after its dialog is confirmed. */
    @Test
    public void walletSendsOnlyAfterItsDialogIsConfirmed() throws Exception {
        gate("demo", "demo1234");
        View wallet = confirm("demo1234", 1990, 5, 21, R.id.wallet);
        RadioGroup prices = wallet.findViewById(R.id.grp_price);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < prices.getChildCount(); i++) labels.append(((TextView) prices.getChildAt(i)).getText()).append(';');
        assertEquals("50 บาท - 225 คะแนน;100 บาท - 450 คะแนน;200 บาท - 900 คะแนน;500 บาท - 2250 คะแนน;", labels.toString());
        finish(wallet);
        assertEquals("กรุณากรอกชื่อบัญชี", fieldError(wallet, R.id.til_truemoney_wallet_username));
        assertEquals("หมายเลขโทรศัพท์ไม่ถูกต้อง", fieldError(wallet, R.id.til_truemoney_wallet_phonenumber));
        assertEquals("กรุณากรอกข้อมูลให้ครบ", fieldError(wallet, R.id.til_agree_truemoney_wallet));
        assertEquals(SELECT_VALUE, error(wallet));

        ((EditText) wallet.findViewById(R.id.truemoney_wallet_username)).setText("สมชาย ใจดี");
        ((EditText) wallet.findViewById(R.id.truemoney_wallet_phonenumber)).setText("0812345678");
        wallet.findViewById(R.id.agree_truemoney_wallet).performClick();
        tap(wallet, R.id.grp_price, 1000);
        finish(wallet);
        MaterialDialog check = (MaterialDialog) driver.dialog();
        String shown = check.getContentView().getText().toString();
        assertTrue(shown, shown.contains("สมชาย ใจดี") && shown.contains("0812345678") && shown.contains("200 บาท - 900 คะแนน"));
        check.getActionButton(DialogAction.NEGATIVE).performClick();
        driver.settle();
        assertEquals(0, server.user("demo").getJSONArray("exchanges").length());
        finish(wallet);
        ((MaterialDialog) driver.dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        driver.settle();
        JSONObject details = charged(5000, 900, "truemoneyWallet", 1000).getJSONObject("details");
        assertEquals("0812345678", details.getString("TrueMoneyWalletPhonenumber"));
    }

    /** EGV (like Robinson and Central) asks the delivery address and an amount, each told when missing. */
    @Test
    public void egvNeedsAnAddressAndAnAmount() throws Exception {
        gate("demo", "demo1234");
        View egv = finish(confirm("demo1234", 1990, 5, 21, R.id.egv));
        assertEquals("กรุณากรอกที่อยู่", fieldError(egv, R.id.til_info_address));
        assertEquals(SELECT_VALUE, error(egv));
        ((EditText) egv.findViewById(R.id.info_address)).setText("99/1 ถนนสุขุมวิท กรุงเทพฯ 10110");
        tap(egv, R.id.grp_price, 988);
        finish(egv);
        JSONObject done = charged(5000, 889, "", 988);
        assertEquals("99/1 ถนนสุขุมวิท กรุงเทพฯ 10110", done.getJSONObject("details").getString("address"));
    }

    /** The membership check behind each method's prices: answered after its screen was left it
     *  changes nothing; failed, the spinner goes and the failure is told. */
    @Test
    public void membershipCheckAnsweredAfterLeavingOrFailedIsHandled() {
        logIn("demo", "demo1234");
        for (Fragment screen : methodScreens()) {
            open(screen);
            manager().popBackStackImmediate();
        }
        driver.settle();
        System.setProperty("yimresearch.server", "http://127.0.0.1:1");
        for (Fragment screen : methodScreens()) {
            View view = open(screen);
            driver.settle();
            assertEquals(View.GONE, view.findViewById(R.id.loading_price).getVisibility());
            assertEquals(screen.toString(), NO_CONNECTION, error(view));
        }
    }

    /** The gate's account check answered after the gate was left, and a camera result without
     *  data reaching a gate made anew (as after the activity was recreated), leave the app
     *  running. */
    @Test
    public void gateSurvivesALateAccountCheckAndACameraResultWithoutData() {
        logIn("nong", "nong1234"); // still owes the first survey, so the check answers with a dialog
        open(PointExchangeFragment.newInstance());
        manager().popBackStackImmediate();
        driver.settle();
        open(PointExchangeFragment.newInstance());
        outer().onActivityResult(1, Activity.RESULT_OK, null);
        driver.settle();
        assertTrue(outer() instanceof PointExchangeFragment);
    }

    /** On each method's screen an exchange that fails, or whose answer cannot be read, is told and
     *  the screen stays; one answered after the screen was left changes nothing. A price picked
     *  before the type changed is not sent. */
    @Test
    public void eachScreenTellsAFailedExchangeAndIgnoresAnAnswerAfterLeaving() throws Exception {
        gate("demo", "demo1234");
        View line = confirm("demo1234", 1990, 5, 21, R.id.line);
        tap(line, R.id.grp_price, 250);
        failThenLeave(line);

        View card = confirm("demo1234", 1990, 5, 21, R.id.cashcard);
        tap(card, R.id.grp_price, 250);
        failThenLeave(card);

        View shopee = confirm("demo1234", 1990, 5, 21, R.id.shopee);
        tap(shopee, R.id.grp_type, 1);
        tap(shopee, R.id.grp_price, 1000);
        tap(shopee, R.id.grp_type, 0);
        assertEquals(SELECT_VALUE, error(finish(shopee)));
        tap(shopee, R.id.grp_price, 500);
        failThenLeave(shopee);

        View donation = confirm("demo1234", 1990, 5, 21, R.id.donation);
        tap(donation, R.id.grp_type, 0);
        tap(donation, R.id.grp_price, 100);
        tap(donation, R.id.grp_type, 1);
        assertEquals(SELECT_VALUE, error(finish(donation)));
        tap(donation, R.id.grp_price, 100);
        failThenLeave(donation);

        View lazada = confirm("demo1234", 1990, 5, 21, R.id.lazada);
        tap(lazada, R.id.grp_price, 500);
        failThenLeave(lazada);

        View wallet = confirm("demo1234", 1990, 5, 21, R.id.wallet);
        ((EditText) wallet.findViewById(R.id.truemoney_wallet_username)).setText("สมชาย ใจดี");
        ((EditText) wallet.findViewById(R.id.truemoney_wallet_phonenumber)).setText("0812345678");
        wallet.findViewById(R.id.agree_truemoney_wallet).performClick();
        tap(wallet, R.id.grp_price, 250);
        failThenLeave(wallet);

        View egv = confirm("demo1234", 1990, 5, 21, R.id.egv);
        ((EditText) egv.findViewById(R.id.info_address)).setText("99/1 ถนนสุขุมวิท กรุงเทพฯ 10110");
        tap(egv, R.id.grp_price, 988);
        failThenLeave(egv);
        assertEquals(7, server.user("demo").getJSONArray("exchanges").length());
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** Logs in and opens the exchange from home's points panel. */
    private void gate(String user, String password) {
        logIn(user, password).findViewById(R.id.point_visualize_exchange_button).performClick();
        driver.settle();
    }

    private Fragment outer() {
        return ((FragmentActivity) driver.current()).getSupportFragmentManager().findFragmentById(R.id.fragment_outer);
    }

    /** Fills the gate as a person does (the birthday through its date picker), picks the method and
     *  presses next; answers the screen shown then. */
    private View confirm(String password, int year, int month, int day, int method) {
        View gate = outer().getView();
        EditText pass = gate.findViewById(R.id.point_password);
        pass.setText(password);
        pass.requestFocus();
        gate.findViewById(R.id.point_birthday).requestFocus();
        pickDate(year, month, day);
        ((EditText) gate.findViewById(R.id.point_id_number)).setText("1234567890123");
        gate.findViewById(method).performClick();
        return finish(gate);
    }

    /** Presses the screen's bar button; answers the screen shown then. */
    private View finish(View screen) {
        screen.findViewById(R.id.action_bar_save).performClick();
        driver.settle();
        return outer().getView();
    }

    private static String error(View screen) {
        TextView error = screen.findViewById(R.id.error);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    private static String fieldError(View screen, int til) {
        CharSequence error = ((TextInputLayout) screen.findViewById(til)).getError();
        return error == null ? null : error.toString();
    }

    /** Taps the button of the group whose id is given (a point value, or a type's index). */
    private void tap(View screen, int group, int id) {
        ((RadioGroup) screen.findViewById(group)).findViewById(id).performClick();
        driver.settle();
    }

    /** Checks the exchange went through: back at the gate with the success message, the balance
     *  lowered by the charge and the request recorded; answers the record. */
    private JSONObject charged(int before, int charged, String type, int value) throws Exception {
        assertTrue(outer() instanceof PointExchangeFragment);
        assertTrue(driver.texts().toString(), driver.texts().contains("ส่งคำขอแลกคะแนนเรียบร้อยแล้ว"));
        JSONObject user = server.user("demo");
        assertEquals(before - charged, user.getInt("Point"));
        JSONArray exchanges = user.getJSONArray("exchanges");
        JSONObject last = exchanges.getJSONObject(exchanges.length() - 1);
        assertEquals(type, last.getString("type"));
        assertEquals(value, last.getInt("value"));
        assertEquals(charged, last.getInt("charged"));
        return last;
    }

    private FragmentManager manager() {
        return ((FragmentActivity) driver.current()).getSupportFragmentManager();
    }

    /** Shows the screen as the gate does, without its animation; answers its view. */
    private View open(Fragment screen) {
        manager().beginTransaction().replace(R.id.fragment_outer, screen).addToBackStack(null).commit();
        manager().executePendingTransactions();
        return screen.getView();
    }

    private static Fragment[] methodScreens() {
        return new Fragment[]{PointCardLineFragment.newInstance(3), PointDonationFragment.newInstance(11),
                PointPaypalCashCardFragment.newInstance(2), PointShopeeFragment.newInstance(8),
                PointLazadaFragment.newInstance(10), PointTrueMoneyWalletFragment.newInstance(9)};
    }

    /** Sends the chosen exchange with the server out of reach, then to a server answering an error
     *  without its message: each is told and the screen stays. Then sends it for real and leaves
     *  the screen before the answer: the gate stays shown. */
    private void failThenLeave(View screen) throws IOException {
        Fragment shown = outer();
        System.setProperty("yimresearch.server", "http://127.0.0.1:1");
        send(screen);
        driver.settle();
        assertEquals(NO_CONNECTION, error(screen));
        System.setProperty("yimresearch.server", answering("{\"error\": true}"));
        send(screen);
        driver.settle();
        assertEquals(UNEXPECTED, error(screen));
        assertEquals(shown, outer());
        System.setProperty("yimresearch.server", server.baseUrl());
        send(screen);
        manager().popBackStackImmediate();
        driver.settle();
        assertTrue(outer() instanceof PointExchangeFragment);
    }

    /** Presses the screen's bar button (and confirms the wallet's dialog) without waiting. */
    private void send(View screen) {
        screen.findViewById(R.id.action_bar_save).performClick();
        if (outer() instanceof PointTrueMoneyWalletFragment) {
            ((MaterialDialog) driver.dialog()).getActionButton(DialogAction.POSITIVE).performClick();
        }
    }
}
