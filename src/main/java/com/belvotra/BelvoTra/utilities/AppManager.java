/*
 * Acts as the process-wide Application object. onCreate stores the one instance in a static field
 * that getInstance returns. It then builds the Volley queue, registers the push notification
 * handlers and starts text to speech. A static initializer fills an in-memory table of English and
 * Italian UI strings, and getLocalizedString reads that table using the language code in the
 * downloaded appContent JSON. Most helpers read either the shared preferences file or appContent
 * and use appContent without a null check, so content must be loaded before those helpers run.
 * Network helpers post JSON with an access-token header and only log the reply, except the
 * customer-creation call, which records success in preferences.
 */
package com.belvotra.BelvoTra.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bolt.consumersdk.CCConsumer;
import com.onesignal.OSDeviceState;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;
import com.stripe.android.model.Card;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform creates this object as the process's application when it is registered as such; it
 * is not built with new. Everything else reaches it through getInstance. It holds the downloaded
 * content, the request queue, the cart and the image cache as public fields, so any screen can
 * read or replace them directly without going through a method.
 */
public class AppManager extends Application
{
    /**
     * Assigned in onCreate and never cleared. It stays null during class loading and anywhere code
     * runs before Application.onCreate, so every getInstance call made in that window returns
     * null.
     */
    private static AppManager instance;                         // Singleton instance
    /**
     * Maps a full dotted string key to a second map from ISO 639-1 language code to text. It is
     * filled once during class initialization, which the JVM completes before any thread can use
     * the class. After that, only getLocalizedString reads it.
     */
    private static Map<String, Map<String, String>> localizedStrings;

    // Content and Queue
    public JSONObject appContent = null;                        // Static JSON object with all content
    public JSONObject networkAppContent = null;                 // Still pending to save until a relaunch
    public JSONArray menuItems = null;                          // Static JSON object with menu items (not nec. diff from appContent)
    public JSONArray pushNotificationHistory = null;            // Static JSON array with push notification history
    public JSONObject stripeCustomer = null;                    // Static JSON object with card details (if connected to Stripe)
    public JSONObject openEdgeCustomer = null;                  // Static JSON object with OpenEdge customer info (if connected to OpenEdge)
    public JSONObject monerisCustomer = null;                   // Static JSON object with Moneris customer info (if connected to Moneris)
    /**
     * Built in onCreate from the application context, so it outlives every activity.
     * saveDeviceTokenPlayerId, sendDebugMessage, createStripeCustomerId and processNfcTag all
     * enqueue on it, so none of them may run before onCreate.
     */
    public RequestQueue httpRequestQueue = null;                // Volley request queue for web service invocations

    // Payments
    public Card creditDebitCard = null;                         // Temp object to use for card retrieval from EditText for Stripe payments
    /**
     * Starts as an empty list when the instance is created, so callers never need a null check.
     * Nothing in this class adds to it or clears it; screens that share the cart work on this same
     * list.
     */
    public ArrayList<ShoppingCartItem> shoppingCartItems = new ArrayList<ShoppingCartItem>();

    // Text to Speech
    public TextToSpeech textToSpeech = null;                    // Text To Speech object
    /**
     * Stays false until the TextToSpeech init callback reports SUCCESS. speakText checks it and
     * drops text while it is false, so anything asked for before the engine is ready is not queued
     * for later.
     */
    private boolean textToSpeechReady = false;                  // Text To Speech is ready

    // Global flag for push notifications
    public boolean openedPushNotification = false;              // This flag will be used to check if any push notification was opened

    // Image bitmap cache
    public ConcurrentHashMap<String, Bitmap> bitmapCache = new ConcurrentHashMap<String, Bitmap>();

    // Initialize the localized strings map
    static
    {
        // A static initializer runs once, when the class is first loaded. That must happen before
        // the platform can construct the instance and call onCreate, so the string table below
        // exists before any content is downloaded.
        Log.i("INFO", "Inside Static Initializer for App Manager");

        // A plain HashMap is enough because every write happens inside this block. Lookups must
        // use the exact key string, including the package-style prefix; any other spelling makes
        // get return null.
        localizedStrings = new HashMap<String, Map<String, String>>();

        // The first key in a map will be the name of the string and the map will hold a linked set of values for each supported language
        // The hashes will have as keys the ISO 639-1 language codes and the values will be the respective strings for each language

        Map<String, String> mapWelcome = new HashMap<String, String>();
        // Every entry pairs an en value with an it value. getLocalizedString picks one by
        // appContent's app.languageCode: with code it this key yields Benvenuto, and before any
        // content is loaded it yields Welcome.
        mapWelcome.put("en", "Welcome");
        mapWelcome.put("it", "Benvenuto");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_WELCOME", mapWelcome);

        Map<String, String> mapWelcomeLine1 = new HashMap<String, String>();
        mapWelcomeLine1.put("en", "Ready to experience the");
        mapWelcomeLine1.put("it", "Pronto a sperimentare");
        // The greeting sentence is stored as two keys, LINE_1 here and LINE_2 below. It reads as a
        // whole only when both halves are shown in order, so edit them together in each language.
        localizedStrings.put("com.belvotra.BelvoTra.STRING_WELCOME_FRAGMENT_GREETING_LINE_1", mapWelcomeLine1);

        Map<String, String> mapWelcomeLine2 = new HashMap<String, String>();
        mapWelcomeLine2.put("en", "future of car washing?");
        mapWelcomeLine2.put("it", "il futuro del Car Wash?");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_WELCOME_FRAGMENT_GREETING_LINE_2", mapWelcomeLine2);

        Map<String, String> mapGetStarted = new HashMap<String, String>();
        mapGetStarted.put("en", "Get Started");
        mapGetStarted.put("it", "Iniziamo");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_WELCOME_FRAGMENT_GET_STARTED", mapGetStarted);

        Map<String, String> mapRequestLocationTitle = new HashMap<String, String>();
        mapRequestLocationTitle.put("en", "Location Verification");
        mapRequestLocationTitle.put("it", "Verifica Della Posizione");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_TITLE", mapRequestLocationTitle);

        Map<String, String> mapRequestLocationDescription = new HashMap<String, String>();
        // Embedded \n characters force line breaks in the English text. The Italian text has none
        // and wraps only where the displaying view runs out of width, so the two languages lay out
        // differently on the same screen.
        mapRequestLocationDescription.put("en", "In order to activate some of our\ncar wash services in the app, we need\nto verify when you are physically onsite.");
        mapRequestLocationDescription.put("it", "Per usufruire appieno di tutti i servizi di car wash nell'App ed usufruire di future iniziative dedicate ai clienti che utilizzeranno l'App presso il Centro, dai il consenso per la geolocalizzazione.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_REQUEST_LOCATION_FRAGMENT_PAGE_DESCRIPTION", mapRequestLocationDescription);

        Map<String, String> mapButtonNo = new HashMap<String, String>();
        mapButtonNo.put("en", "No Thanks");
        mapButtonNo.put("it", "No Grazie");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_NO", mapButtonNo);

        Map<String, String> mapButtonYes = new HashMap<String, String>();
        mapButtonYes.put("en", "Yes, Confirm My Location");
        mapButtonYes.put("it", "Si, Do Il Mio Consenso");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_REQUEST_LOCATION_FRAGMENT_BUTTON_YES", mapButtonYes);

        Map<String, String> mapStringWalletBalance = new HashMap<String, String>();
        mapStringWalletBalance.put("en", "Wallet Balance");
        mapStringWalletBalance.put("it", "Saldo Disponibile");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_HOME_DASHBOARD_FRAGMENT_WALLET_BALANCE", mapStringWalletBalance);

        Map<String, String> mapStringRewardPoints = new HashMap<String, String>();
        mapStringRewardPoints.put("en", "Reward Points");
        mapStringRewardPoints.put("it", "Punti Premio");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_HOME_DASHBOARD_FRAGMENT_REWARD_POINTS", mapStringRewardPoints);

        Map<String, String> mapStringWelcome = new HashMap<String, String>();
        mapStringWelcome.put("en", "Welcome");
        mapStringWelcome.put("it", "Benvenuto");
        // Same texts as STRING_WELCOME above but under a separate key. The dashboard wording can
        // change without touching the welcome screen, and editing one entry never changes the
        // other.
        localizedStrings.put("com.belvotra.BelvoTra.STRING_HOME_DASHBOARD_FRAGMENT_WELCOME", mapStringWelcome);

        Map<String, String> mapStringMore = new HashMap<String, String>();
        mapStringMore.put("en", "More");
        mapStringMore.put("it", "Altro");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_MENU_ITEM_MORE", mapStringMore);

        Map<String, String> mapStringMemberSummary = new HashMap<String, String>();
        mapStringMemberSummary.put("en", "Member Summary");
        mapStringMemberSummary.put("it", "Riepilogo Sottoscrizioni");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_TITLE", mapStringMemberSummary);

        Map<String, String> mapStringMemberVehiclePlan = new HashMap<String, String>();
        mapStringMemberVehiclePlan.put("en", "Vehicle and Plan");
        mapStringMemberVehiclePlan.put("it", "Veicolo e Piano");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_VEHICLE_PLAN_TITLE", mapStringMemberVehiclePlan);

        Map<String, String> mapStringMemberOverview = new HashMap<String, String>();
        mapStringMemberOverview.put("en", "Your membership summary");
        mapStringMemberOverview.put("it", "Il tuo riepilogo sottoscrizioni");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_OVERVIEW", mapStringMemberOverview);

        Map<String, String> mapStringMemberSummaryWelcome = new HashMap<String, String>();
        mapStringMemberSummaryWelcome.put("en", "Welcome");
        mapStringMemberSummaryWelcome.put("it", "Benvenuto");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_WELCOME", mapStringMemberSummaryWelcome);

        Map<String, String> mapStringMemberChangePlan = new HashMap<String, String>();
        mapStringMemberChangePlan.put("en", "Change Plan");
        mapStringMemberChangePlan.put("it", "Cambia Piano");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CHANGE_PLAN", mapStringMemberChangePlan);

        Map<String, String> mapStringMemberCancelPlan = new HashMap<String, String>();
        mapStringMemberCancelPlan.put("en", "Cancel Plan");
        mapStringMemberCancelPlan.put("it", "Cancella Piano");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCEL_PLAN", mapStringMemberCancelPlan);

        Map<String, String> mapStringMemberLPRIntroTitle = new HashMap<String, String>();
        mapStringMemberLPRIntroTitle.put("en", "License Plate Scanning");
        mapStringMemberLPRIntroTitle.put("it", "Scansione Targa");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_TITLE", mapStringMemberLPRIntroTitle);

        Map<String, String> mapStringMemberLPRIntroWelcome = new HashMap<String, String>();
        mapStringMemberLPRIntroWelcome.put("en", "Welcome");
        mapStringMemberLPRIntroWelcome.put("it", "Benvenuto");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_LPR_INSTRUCTIONS_FRAGMENT_WELCOME", mapStringMemberLPRIntroWelcome);

        Map<String, String> mapStringMemberUpdatePlan = new HashMap<String, String>();
        mapStringMemberUpdatePlan.put("en", "Update Plan");
        mapStringMemberUpdatePlan.put("it", "Aggiorna Piano");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_UPDATE_PLAN", mapStringMemberUpdatePlan);

        Map<String, String> mapStringMemberClubCancel = new HashMap<String, String>();
        // Differs from the single-line Cancel Plan entries only by the \n, which puts the words on
        // two lines. Choose the key whose layout fits the control it labels.
        mapStringMemberClubCancel.put("en", "Cancel\nPlan");
        mapStringMemberClubCancel.put("it", "Cancella\nPiano");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CANCEL_PLAN", mapStringMemberClubCancel);

        Map<String, String> mapStringMemberClubContinue = new HashMap<String, String>();
        mapStringMemberClubContinue.put("en", "Continue");
        mapStringMemberClubContinue.put("it", "Continua");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_CONTINUE", mapStringMemberClubContinue);

        Map<String, String> mapStringMemberPlanCancel = new HashMap<String, String>();
        mapStringMemberPlanCancel.put("en", "Cancel Plan");
        mapStringMemberPlanCancel.put("it", "Cancella Piano");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCEL_PLAN", mapStringMemberPlanCancel);

        Map<String, String> mapStringMemberPlanCancelEmail = new HashMap<String, String>();
        // Identical in both languages, yet the it value is still required. getLocalizedString
        // looks up the language code directly and returns null for any code the inner map lacks.
        mapStringMemberPlanCancelEmail.put("en", "EMAIL");
        mapStringMemberPlanCancelEmail.put("it", "EMAIL");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_EMAIL", mapStringMemberPlanCancelEmail);

        Map<String, String> mapStringMemberPlanCancelVehicle = new HashMap<String, String>();
        mapStringMemberPlanCancelVehicle.put("en", "VEHICLE");
        mapStringMemberPlanCancelVehicle.put("it", "VEICOLO");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_VEHICLE", mapStringMemberPlanCancelVehicle);

        Map<String, String> mapStringMemberPlanCancelPlan = new HashMap<String, String>();
        mapStringMemberPlanCancelPlan.put("en", "PLAN");
        mapStringMemberPlanCancelPlan.put("it", "PIANO");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_PLAN", mapStringMemberPlanCancelPlan);

        Map<String, String> mapStringMemberPlanCancelButton = new HashMap<String, String>();
        mapStringMemberPlanCancelButton.put("en", "Cancel My Plan");
        mapStringMemberPlanCancelButton.put("it", "Annulla il Mio Piano");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_BUTTON", mapStringMemberPlanCancelButton);

        Map<String, String> mapStringMemberPlanCancelOverview = new HashMap<String, String>();
        // Each \n\n pair leaves a blank line between the apology and the instructions. The single
        // \n breaks split the instructions into short lines, and both languages follow that layout
        // with different break points.
        mapStringMemberPlanCancelOverview.put("en", "We are sorry to see you go!\n\nTo cancel your wash club plan,\nenter the email linked to your\nplan and tap the button below.");
        mapStringMemberPlanCancelOverview.put("it", "Ci dispiace vederti andare!\n\nPer cancellare il tuo piano\nunlimited, inserisci l'email\ncollegata al tuo piano e clicca\nil pulsante sottostante.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_CANCELLATION_OVERVIEW", mapStringMemberPlanCancelOverview);

        Map<String, String> mapStringMemberUpdateBilling = new HashMap<String, String>();
        mapStringMemberUpdateBilling.put("en", "Update Billing");
        mapStringMemberUpdateBilling.put("it", "Aggiorna Fatturazione");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_PLAN_FRAGMENT_UPDATE_BILLING", mapStringMemberUpdateBilling);

        Map<String, String> mapStringMemberChangePlanRegister = new HashMap<String, String>();
        mapStringMemberChangePlanRegister.put("en", "Update Plan");
        mapStringMemberChangePlanRegister.put("it", "Registra");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_REGISTER", mapStringMemberChangePlanRegister);

        Map<String, String> mapStringMemberChangePlanOverview = new HashMap<String, String>();
        mapStringMemberChangePlanOverview.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        mapStringMemberChangePlanOverview.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PAYMENT_OVERVIEW", mapStringMemberChangePlanOverview);

        Map<String, String> mapStringMemberChangePlanCard = new HashMap<String, String>();
        mapStringMemberChangePlanCard.put("en", "CARD");
        mapStringMemberChangePlanCard.put("it", "CARTA");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_CARD", mapStringMemberChangePlanCard);

        Map<String, String> mapStringMemberChangePlanVehicle = new HashMap<String, String>();
        mapStringMemberChangePlanVehicle.put("en", "VEHICLE");
        mapStringMemberChangePlanVehicle.put("it", "VEICOLO");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_VEHICLE", mapStringMemberChangePlanVehicle);

        Map<String, String> mapStringMemberChangePlanPlan = new HashMap<String, String>();
        mapStringMemberChangePlanPlan.put("en", "PLAN");
        mapStringMemberChangePlanPlan.put("it", "PIANO");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PLAN", mapStringMemberChangePlanPlan);

        Map<String, String> mapStringMemberChangePlanTotal = new HashMap<String, String>();
        mapStringMemberChangePlanTotal.put("en", "TOTAL");
        mapStringMemberChangePlanTotal.put("it", "TOTALE");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_TOTAL", mapStringMemberChangePlanTotal);

        Map<String, String> mapStringReloadText = new HashMap<String, String>();
        mapStringReloadText.put("en", "Select reload amount above");
        mapStringReloadText.put("it", "Seleziona un importo qui sopra");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_RELOAD", mapStringReloadText);

        Map<String, String> mapStringReloadCTA = new HashMap<String, String>();
        mapStringReloadCTA.put("en", "Want to add value to your card?\nSelect a reload amount and pay!");
        mapStringReloadCTA.put("it", "Vuoi risparmiare sui singoli servizi?\nSeleziona un importo e guadagna credito bonus!");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_BALANCE_STRIPE_FRAGMENT_CALL_TO_ACTION", mapStringReloadCTA);

        Map<String, String> mapStringCarWashServicesSelectProgram = new HashMap<String, String>();
        mapStringCarWashServicesSelectProgram.put("en", "Select your wash type below");
        mapStringCarWashServicesSelectProgram.put("it", "Seleziona il tipo di lavaggio");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_SELECT_PROGRAM_FRAGMENT_QUESTION", mapStringCarWashServicesSelectProgram);

        Map<String, String> mapStringLoyaltyPointsTitle = new HashMap<String, String>();
        mapStringLoyaltyPointsTitle.put("en", "My Reward Points");
        mapStringLoyaltyPointsTitle.put("it", "I Miei Punti Premio");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_LOYALTY_POINTS_FRAGMENT_TITLE", mapStringLoyaltyPointsTitle);

        Map<String, String> mapStringLoyaltyPointsChartTitle = new HashMap<String, String>();
        mapStringLoyaltyPointsChartTitle.put("en", "Reward Chart");
        mapStringLoyaltyPointsChartTitle.put("it", "Tabella Premi");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_LOYALTY_POINTS_FRAGMENT_CHART_TITLE", mapStringLoyaltyPointsChartTitle);

        Map<String, String> mapStringLoyaltyReadyToRedeem = new HashMap<String, String>();
        mapStringLoyaltyReadyToRedeem.put("en", "Ready to Redeem?");
        mapStringLoyaltyReadyToRedeem.put("it", "Pronto a Riscattare?");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_LOYALTY_POINTS_FRAGMENT_READY_TO_REDEEM", mapStringLoyaltyReadyToRedeem);

        Map<String, String> mapStringGiftCardStripeGiftCard = new HashMap<String, String>();
        mapStringGiftCardStripeGiftCard.put("en", "eGift Cards");
        mapStringGiftCardStripeGiftCard.put("it", "eGift Cards");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_GIFT_CARD_STRIPE_FRAGMENT_GIFT_CARD", mapStringGiftCardStripeGiftCard);

        Map<String, String> mapStringGiftCardStripeFragmentCallToAction = new HashMap<String, String>();
        mapStringGiftCardStripeFragmentCallToAction.put("en", "Select your gift amount and pay!");
        mapStringGiftCardStripeFragmentCallToAction.put("it", "Seleziona l'importo da regalare ed esegui il pagamento!");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_GIFT_CARD_STRIPE_FRAGMENT_CALL_TO_ACTION", mapStringGiftCardStripeFragmentCallToAction);

        Map<String, String> mapStringGiftCardStripeFragmentRecipient = new HashMap<String, String>();
        mapStringGiftCardStripeFragmentRecipient.put("en", "RECIPIENT");
        mapStringGiftCardStripeFragmentRecipient.put("it", "DESTINATARIO");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_GIFT_CARD_STRIPE_FRAGMENT_RECIPIENT", mapStringGiftCardStripeFragmentRecipient);

        Map<String, String> mapStringGiftCardStripeFragmentCard = new HashMap<String, String>();
        mapStringGiftCardStripeFragmentCard.put("en", "CARD");
        mapStringGiftCardStripeFragmentCard.put("it", "CARTA");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_GIFT_CARD_STRIPE_FRAGMENT_CARD", mapStringGiftCardStripeFragmentCard);

        Map<String, String> mapStringDeliveryDate = new HashMap<String, String>();
        mapStringDeliveryDate.put("en", "DELIVERY DATE");
        mapStringDeliveryDate.put("it", "DATA DI CONSEGNA");
        // This key lacks the STRIPE_FRAGMENT part that the neighbouring gift card keys carry.
        // Callers must spell it exactly as written here, because lookups do not match partial or
        // similar names.
        localizedStrings.put("com.belvotra.BelvoTra.STRING_GIFT_CARD_DELIVERY_DATE", mapStringDeliveryDate);

        Map<String, String> mapStringChooseDate = new HashMap<String, String>();
        mapStringChooseDate.put("en", "Choose date");
        mapStringChooseDate.put("it", "Scegli la data");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_GIFT_CARD_STRIPE_FRAGMENT_CHOOSE_DATE", mapStringChooseDate);

        Map<String, String> mapStringGiftCardStripeFragmentTotal = new HashMap<String, String>();
        mapStringGiftCardStripeFragmentTotal.put("en", "TOTAL");
        mapStringGiftCardStripeFragmentTotal.put("it", "TOTALE");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_GIFT_CARD_STRIPE_FRAGMENT_TOTAL", mapStringGiftCardStripeFragmentTotal);

        Map<String, String> mapStringGiftCardStripeFragmentSelectGiftAmount = new HashMap<String, String>();
        mapStringGiftCardStripeFragmentSelectGiftAmount.put("en", "Select gift amount above");
        mapStringGiftCardStripeFragmentSelectGiftAmount.put("it", "Seleziona un importo qui sopra");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_GIFT_CARD_STRIPE_FRAGMENT_SELECT_AMOUNT", mapStringGiftCardStripeFragmentSelectGiftAmount);

        Map<String, String> mapStringGiftCardStripeFragmentEnterEmail = new HashMap<String, String>();
        mapStringGiftCardStripeFragmentEnterEmail.put("en", "Enter gift recipient email");
        mapStringGiftCardStripeFragmentEnterEmail.put("it", "Inserisci l'indirizzo email");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_GIFT_CARD_STRIPE_FRAGMENT_ENTER_EMAIL", mapStringGiftCardStripeFragmentEnterEmail);

        Map<String, String> mapStringGiftCardRecipientEntryFragmentTitle = new HashMap<String, String>();
        mapStringGiftCardRecipientEntryFragmentTitle.put("en", "Enter Recipient Email");
        mapStringGiftCardRecipientEntryFragmentTitle.put("it", "Inserisci l'E-mail del Destinatario");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_TITLE", mapStringGiftCardRecipientEntryFragmentTitle);

        Map<String, String> mapStringGiftCardRecipientEntryFragmentRecipientEmail = new HashMap<String, String>();
        mapStringGiftCardRecipientEntryFragmentRecipientEmail.put("en", "Recipient Email Address");
        mapStringGiftCardRecipientEntryFragmentRecipientEmail.put("it", "Indirizzo E-mail del Destinatario");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_EMAIL", mapStringGiftCardRecipientEntryFragmentRecipientEmail);

        Map<String, String> mapStringReferralCodeTitle = new HashMap<String, String>();
        mapStringReferralCodeTitle.put("en", "Earn Free Money");
        mapStringReferralCodeTitle.put("it", "Guadagna Soldi Bonus");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_REFERRAL_CODE_FRAGMENT_TITLE", mapStringReferralCodeTitle);

        Map<String, String> mapStringReferralHistory = new HashMap<String, String>();
        mapStringReferralHistory.put("en", "View My Completed Referrals");
        mapStringReferralHistory.put("it", "Guarda i Tuoi Passaparola Completati");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_REFERRAL_CODE_FRAGMENT_REFERRAL_HISTORY", mapStringReferralHistory);

        Map<String, String> mapStringSendPromoCode = new HashMap<String, String>();
        mapStringSendPromoCode.put("en", "SEND YOUR PROMO CODE");
        mapStringSendPromoCode.put("it", "INVIA IL TUO CODICE PROMO");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_REFERRAL_CODE_FRAGMENT_SEND_PROMO_CODE", mapStringSendPromoCode);

        Map<String, String> mapStringGiftCardContactAddress = new HashMap<String, String>();
        mapStringGiftCardContactAddress.put("en", "Address");
        mapStringGiftCardContactAddress.put("it", "Indirizzo");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CONTACT_FRAGMENT_ADDRESS", mapStringGiftCardContactAddress);

        Map<String, String> mapStringGiftCardContactDirections = new HashMap<String, String>();
        mapStringGiftCardContactDirections.put("en", "Get Directions");
        mapStringGiftCardContactDirections.put("it", "Ottieni Indicazioni Stradali");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CONTACT_FRAGMENT_GET_DIRECTIONS", mapStringGiftCardContactDirections);

        Map<String, String> mapStringGiftCardContactPhone = new HashMap<String, String>();
        mapStringGiftCardContactPhone.put("en", "Phone");
        mapStringGiftCardContactPhone.put("it", "Telefono");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CONTACT_FRAGMENT_PHONE", mapStringGiftCardContactPhone);

        Map<String, String> mapStringGiftCardContactCall = new HashMap<String, String>();
        mapStringGiftCardContactCall.put("en", "Call Us");
        mapStringGiftCardContactCall.put("it", "Chiamaci");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CONTACT_FRAGMENT_CALL_US", mapStringGiftCardContactCall);

        Map<String, String> mapStringGiftCardContactHours = new HashMap<String, String>();
        mapStringGiftCardContactHours.put("en", "Hours");
        mapStringGiftCardContactHours.put("it", "Ore");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CONTACT_FRAGMENT_HOURS", mapStringGiftCardContactHours);

        Map<String, String> mapStringGiftCardContactEmail = new HashMap<String, String>();
        mapStringGiftCardContactEmail.put("en", "Email");
        mapStringGiftCardContactEmail.put("it", "Email");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CONTACT_FRAGMENT_EMAIL", mapStringGiftCardContactEmail);

        Map<String, String> mapStringGiftCardContactEmailUs = new HashMap<String, String>();
        mapStringGiftCardContactEmailUs.put("en", "Email Us");
        mapStringGiftCardContactEmailUs.put("it", "Inviaci Una Email");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CONTACT_FRAGMENT_EMAIL_US", mapStringGiftCardContactEmailUs);

        Map<String, String> mapStringGiftCardContactWebsite = new HashMap<String, String>();
        mapStringGiftCardContactWebsite.put("en", "Website");
        mapStringGiftCardContactWebsite.put("it", "Website");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CONTACT_FRAGMENT_WEBSITE", mapStringGiftCardContactWebsite);

        Map<String, String> mapStringGiftCardContactOpen = new HashMap<String, String>();
        mapStringGiftCardContactOpen.put("en", "Open");
        mapStringGiftCardContactOpen.put("it", "Apri");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CONTACT_FRAGMENT_OPEN", mapStringGiftCardContactOpen);

        Map<String, String> mapStringFleetFragmentTitle = new HashMap<String, String>();
        mapStringFleetFragmentTitle.put("en", "Fleet Wash Program");
        mapStringFleetFragmentTitle.put("it", "Servizi a Flotte Aziendali");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_FLEET_FRAGMENT_TITLE", mapStringFleetFragmentTitle);

        Map<String, String> mapStringFleetFragmentContactUs = new HashMap<String, String>();
        mapStringFleetFragmentContactUs.put("en", "Contact Us");
        mapStringFleetFragmentContactUs.put("it", "Contattaci");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_FLEET_FRAGMENT_CONTACT_US", mapStringFleetFragmentContactUs);

        Map<String, String> mapStringMenuItemUsageHistory = new HashMap<String, String>();
        mapStringMenuItemUsageHistory.put("en", "Wash History");
        mapStringMenuItemUsageHistory.put("it", "Cronologia di Utilizzo");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_MENU_ITEM_USAGE_HISTORY", mapStringMenuItemUsageHistory);

        Map<String, String> mapStringMenuItemMessages = new HashMap<String, String>();
        mapStringMenuItemMessages.put("en", "Messages");
        mapStringMenuItemMessages.put("it", "Messaggi");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_MENU_ITEM_MESSAGES", mapStringMenuItemMessages);

        Map<String, String> mapStringMenuItemRateThisApp = new HashMap<String, String>();
        mapStringMenuItemRateThisApp.put("en", "Rate This App");
        mapStringMenuItemRateThisApp.put("it", "Valuta la Nostra App");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_MENU_ITEM_RATE_THIS_APP", mapStringMenuItemRateThisApp);

        Map<String, String> mapStringMenuItemTellAFriend = new HashMap<String, String>();
        mapStringMenuItemTellAFriend.put("en", "Tell a Friend");
        mapStringMenuItemTellAFriend.put("it", "Condividi con un Amico");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_MENU_ITEM_TELL_FRIEND", mapStringMenuItemTellAFriend);

        Map<String, String> mapStringMenuItemSettings = new HashMap<String, String>();
        mapStringMenuItemSettings.put("en", "Settings");
        mapStringMenuItemSettings.put("it", "Impostazioni");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_MENU_ITEM_SETTINGS", mapStringMenuItemSettings);

        Map<String, String> mapStringSettingsAccount = new HashMap<String, String>();
        mapStringSettingsAccount.put("en", "ACCOUNT");
        mapStringSettingsAccount.put("it", "ACCOUNT");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_ACCOUNT", mapStringSettingsAccount);

        Map<String, String> mapStringSettingsHintPhone = new HashMap<String, String>();
        mapStringSettingsHintPhone.put("en", "Enter Your Phone Number");
        mapStringSettingsHintPhone.put("it", "Inserisci il Tuo Numero di Telefono");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_ENTER_PHONE_NUMBER", mapStringSettingsHintPhone);

        Map<String, String> mapStringSettingsUpdatePhone = new HashMap<String, String>();
        mapStringSettingsUpdatePhone.put("en", "Update Phone Number");
        mapStringSettingsUpdatePhone.put("it", "Aggiorna Numero di Telefono");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_UPDATE_PHONE_NUMBER", mapStringSettingsUpdatePhone);

        Map<String, String> mapStringSettingsUpdateYourCard = new HashMap<String, String>();
        mapStringSettingsUpdateYourCard.put("en", "Update Your Card");
        mapStringSettingsUpdateYourCard.put("it", "Aggiorna la Tua Carta");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_UPDATE_YOUR_CARD", mapStringSettingsUpdateYourCard);

        Map<String, String> mapStringSettingsUpdateCard = new HashMap<String, String>();
        mapStringSettingsUpdateCard.put("en", "Update Card");
        mapStringSettingsUpdateCard.put("it", "Aggiorna la Tua Carta");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_UPDATE_CARD", mapStringSettingsUpdateCard);

        Map<String, String> mapStringSettingsChangeYourPassword = new HashMap<String, String>();
        mapStringSettingsChangeYourPassword.put("en", "Change Your Password");
        mapStringSettingsChangeYourPassword.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_CHANGE_YOUR_PASSWORD", mapStringSettingsChangeYourPassword);

        Map<String, String> mapStringSettingsChangePassword = new HashMap<String, String>();
        mapStringSettingsChangePassword.put("en", "Change Password");
        mapStringSettingsChangePassword.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_CHANGE_PASSWORD", mapStringSettingsChangePassword);

        Map<String, String> mapStringLoyaltyRedeem = new HashMap<String, String>();
        mapStringLoyaltyRedeem.put("en", "Redeem");
        mapStringLoyaltyRedeem.put("it", "Riscatta");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_LOYALTY_POINTS_FRAGMENT_BUTTON_REDEEM", mapStringLoyaltyRedeem);

        Map<String, String> mapMemberClubStartWashing = new HashMap<String, String>();
        mapMemberClubStartWashing.put("en", "Start Washing");
        mapMemberClubStartWashing.put("it", "Istruzioni Corsia Automatica");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_START_WASHING", mapMemberClubStartWashing);

        Map<String, String> mapStringLoyaltyPoints = new HashMap<String, String>();
        mapStringLoyaltyPoints.put("en", "Points");
        mapStringLoyaltyPoints.put("it", "Punti");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_LOYALTY_POINTS_FRAGMENT_POINTS", mapStringLoyaltyPoints);

        Map<String, String> mapStringGiftCardStripeBonus = new HashMap<String, String>();
        mapStringGiftCardStripeBonus.put("en", "BONUS");
        mapStringGiftCardStripeBonus.put("it", "BONUS");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS", mapStringGiftCardStripeBonus);

        Map<String, String> mapStringGiftCardStripeBonusForYou = new HashMap<String, String>();
        mapStringGiftCardStripeBonusForYou.put("en", "BONUS for You");
        mapStringGiftCardStripeBonusForYou.put("it", "BONUS per Te");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_GIFT_CARD_STRIPE_FRAGMENT_BONUS_FOR_YOU", mapStringGiftCardStripeBonusForYou);

        Map<String, String> mapStringRechargeStripeBonus = new HashMap<String, String>();
        mapStringRechargeStripeBonus.put("en", "BONUS");
        mapStringRechargeStripeBonus.put("it", "BONUS");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_BALANCE_STRIPE_FRAGMENT_BONUS", mapStringRechargeStripeBonus);

        Map<String, String> mapStringRechargeStripeCard = new HashMap<String, String>();
        mapStringRechargeStripeCard.put("en", "CARD");
        mapStringRechargeStripeCard.put("it", "CARTA");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_BALANCE_STRIPE_FRAGMENT_CARD", mapStringRechargeStripeCard);

        Map<String, String> mapStringRechargeStripeTotal = new HashMap<String, String>();
        mapStringRechargeStripeTotal.put("en", "TOTAL");
        mapStringRechargeStripeTotal.put("it", "TOTALE");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_BALANCE_STRIPE_FRAGMENT_TOTAL", mapStringRechargeStripeTotal);

        Map<String, String> mapStringSettingsManageDevices = new HashMap<String, String>();
        mapStringSettingsManageDevices.put("en", "Manage Devices");
        mapStringSettingsManageDevices.put("it", "Gestisci i Dispositivi");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_MANAGE_DEVICES", mapStringSettingsManageDevices);

        Map<String, String> mapStringSettingsNotificationsSection = new HashMap<String, String>();
        mapStringSettingsNotificationsSection.put("en", "NOTIFICATIONS");
        mapStringSettingsNotificationsSection.put("it", "NOTIFICHE");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_NOTIFICATIONS", mapStringSettingsNotificationsSection);

        Map<String, String> mapStringSettingsPushNotifications = new HashMap<String, String>();
        mapStringSettingsPushNotifications.put("en", "Push Notifications");
        mapStringSettingsPushNotifications.put("it", "Notifiche Push");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_PUSH_NOTIFICATIONS", mapStringSettingsPushNotifications);

        Map<String, String> mapStringSettingsHelpSection = new HashMap<String, String>();
        mapStringSettingsHelpSection.put("en", "HELP");
        mapStringSettingsHelpSection.put("it", "AIUTO");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_HELP", mapStringSettingsHelpSection);

        Map<String, String> mapStringSettingsContactSupport = new HashMap<String, String>();
        mapStringSettingsContactSupport.put("en", "Contact Support");
        mapStringSettingsContactSupport.put("it", "Contatto di Supporto");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_CONTACT_SUPPORT", mapStringSettingsContactSupport);

        Map<String, String> mapStringSettingsVersion = new HashMap<String, String>();
        mapStringSettingsVersion.put("en", "Version");
        mapStringSettingsVersion.put("it", "Versione");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_VERSION", mapStringSettingsVersion);

        Map<String, String> mapStringSettingsSignOut = new HashMap<String, String>();
        mapStringSettingsSignOut.put("en", "Sign Out");
        mapStringSettingsSignOut.put("it", "Disconnettiti");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_SETTINGS_FRAGMENT_SIGN_OUT", mapStringSettingsSignOut);

        Map<String, String> mapCarWashPaymentOverview = new HashMap<String, String>();
        mapCarWashPaymentOverview.put("en", "Ready to get washing?\nJust select your payment\nmethod and pay below!");
        mapCarWashPaymentOverview.put("it", "Pronto per il lavaggio?\nBasta inserire le informazioni\ne pagare di seguito!");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_PAYMENT_OVERVIEW", mapCarWashPaymentOverview);

        Map<String, String> mapCarWashPaymentCard = new HashMap<String, String>();
        mapCarWashPaymentCard.put("en", "CARD");
        mapCarWashPaymentCard.put("it", "CARTA");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_CARD", mapCarWashPaymentCard);

        Map<String, String> mapCarWashPaymentService = new HashMap<String, String>();
        mapCarWashPaymentService.put("en", "SERVICE");
        mapCarWashPaymentService.put("it", "SERVIZIO");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SERVICE", mapCarWashPaymentService);

        Map<String, String> mapCarWashPaymentTotal = new HashMap<String, String>();
        mapCarWashPaymentTotal.put("en", "TOTAL");
        mapCarWashPaymentTotal.put("it", "TOTALE");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_TOTAL", mapCarWashPaymentTotal);

        Map<String, String> mapCarWashReferralCode = new HashMap<String, String>();
        mapCarWashReferralCode.put("en", "REFERRAL CODE");
        mapCarWashReferralCode.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE", mapCarWashReferralCode);

        Map<String, String> mapCarWashCouponCode = new HashMap<String, String>();
        mapCarWashCouponCode.put("en", "COUPON CODE");
        mapCarWashCouponCode.put("it", "CODICE COUPON");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE", mapCarWashCouponCode);

        Map<String, String> mapCarWashVehicle = new HashMap<String, String>();
        mapCarWashVehicle.put("en", "VEHICLE");
        mapCarWashVehicle.put("it", "VEICOLO");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_VEHICLE", mapCarWashVehicle);

        Map<String, String> mapCarWashReferralCodeTitle = new HashMap<String, String>();
        mapCarWashReferralCodeTitle.put("en", "Enter Referral Code");
        mapCarWashReferralCodeTitle.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", mapCarWashReferralCodeTitle);

        Map<String, String> mapCarWashReferralCodeBody = new HashMap<String, String>();
        mapCarWashReferralCodeBody.put("en", "Please enter your friend's referral code below and you will both save money");
        mapCarWashReferralCodeBody.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_REFERRAL_CODE_MODAL_BODY", mapCarWashReferralCodeBody);

        Map<String, String> mapCarWashCouponCodeTitle = new HashMap<String, String>();
        mapCarWashCouponCodeTitle.put("en", "Enter Coupon Code");
        mapCarWashCouponCodeTitle.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_TITLE", mapCarWashCouponCodeTitle);

        Map<String, String> mapCarWashCouponCodeBody = new HashMap<String, String>();
        mapCarWashCouponCodeBody.put("en", "Please enter a valid coupon code below to save money on your wash program");
        mapCarWashCouponCodeBody.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_COUPON_CODE_MODAL_BODY", mapCarWashCouponCodeBody);

        Map<String, String> mapCarWashVehicleTitle = new HashMap<String, String>();
        mapCarWashVehicleTitle.put("en", "My Vehicles");
        mapCarWashVehicleTitle.put("it", "I Miei Veicoli");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_VEHICLES_FRAGMENT_TITLE", mapCarWashVehicleTitle);

        Map<String, String> mapCarWashVehicleDone = new HashMap<String, String>();
        mapCarWashVehicleDone.put("en", "Done");
        mapCarWashVehicleDone.put("it", "Fatto");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_VEHICLES_FRAGMENT_DONE", mapCarWashVehicleDone);

        Map<String, String> mapCarWashVehicleOverview = new HashMap<String, String>();
        mapCarWashVehicleOverview.put("en", "Select or add a vehicle");
        mapCarWashVehicleOverview.put("it", "Seleziona o aggiungi un veicolo");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_VEHICLES_FRAGMENT_OVERVIEW", mapCarWashVehicleOverview);

        Map<String, String> mapCarWashVehicleTab = new HashMap<String, String>();
        mapCarWashVehicleTab.put("en", "Vehicle");
        mapCarWashVehicleTab.put("it", "VEICOLO");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_VEHICLES_FRAGMENT_VEHICLE_TITLE", mapCarWashVehicleTab);

        Map<String, String> mapCarWashVehicleAdd = new HashMap<String, String>();
        mapCarWashVehicleAdd.put("en", "Add Vehicle");
        mapCarWashVehicleAdd.put("it", "Aggiungi Veicolo");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_VEHICLES_ADD_VEHICLE", mapCarWashVehicleAdd);

        Map<String, String> mapCarWashVehiclePlanAddVehicle = new HashMap<String, String>();
        mapCarWashVehiclePlanAddVehicle.put("en", "Add New Plan");
        mapCarWashVehiclePlanAddVehicle.put("it", "Nuovo Piano Unlimited");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_VEHICLE_PLAN_BUTTON_TEXT_ADD_VEHICLE", mapCarWashVehiclePlanAddVehicle);

        Map<String, String> mapCarWashSelectPlanTitle = new HashMap<String, String>();
        mapCarWashSelectPlanTitle.put("en", "Select Plan");
        mapCarWashSelectPlanTitle.put("it", "Seleziona Piano");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_TITLE", mapCarWashSelectPlanTitle);

        Map<String, String> mapCarWashSelectPlanContinue = new HashMap<String, String>();
        mapCarWashSelectPlanContinue.put("en", "Continue");
        mapCarWashSelectPlanContinue.put("it", "Continua");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_SELECT_PLAN_FRAGMENT_CONTINUE", mapCarWashSelectPlanContinue);

        Map<String, String> mapCarWashAddBillingTitle = new HashMap<String, String>();
        mapCarWashAddBillingTitle.put("en", "Add Billing");
        mapCarWashAddBillingTitle.put("it", "Aggiungi Fatturazione");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TITLE", mapCarWashAddBillingTitle);

        Map<String, String> mapCarWashAddBillingOverview = new HashMap<String, String>();
        mapCarWashAddBillingOverview.put("en", "Ready to get cleaning?\nJust select your payment\nmethod and pay below!");
        mapCarWashAddBillingOverview.put("it", "Pronto per il lavaggio?\nBasta selezionare il tuo\nmetodo di pagamento e cliccare\nil pulsante sottostante!");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PAYMENT_OVERVIEW", mapCarWashAddBillingOverview);

        Map<String, String> mapCarWashAddBillingCard = new HashMap<String, String>();
        mapCarWashAddBillingCard.put("en", "CARD");
        mapCarWashAddBillingCard.put("it", "CARTA");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_CARD", mapCarWashAddBillingCard);

        Map<String, String> mapCarWashAddBillingVehicle = new HashMap<String, String>();
        mapCarWashAddBillingVehicle.put("en", "VEHICLE");
        mapCarWashAddBillingVehicle.put("it", "VEICOLO");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_VEHICLE", mapCarWashAddBillingVehicle);

        Map<String, String> mapCarWashAddBillingPlan = new HashMap<String, String>();
        mapCarWashAddBillingPlan.put("en", "PLAN");
        mapCarWashAddBillingPlan.put("it", "PIANO");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PLAN", mapCarWashAddBillingPlan);

        Map<String, String> mapCarWashAddBillingTotal = new HashMap<String, String>();
        mapCarWashAddBillingTotal.put("en", "TOTAL");
        mapCarWashAddBillingTotal.put("it", "TOTALE");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_TOTAL", mapCarWashAddBillingTotal);

        Map<String, String> mapCarWashAddBillingCouponCode = new HashMap<String, String>();
        mapCarWashAddBillingCouponCode.put("en", "COUPON CODE");
        mapCarWashAddBillingCouponCode.put("it", "CODICE COUPON");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE", mapCarWashAddBillingCouponCode);

        Map<String, String> mapCarWashAddBillingReferralCode = new HashMap<String, String>();
        mapCarWashAddBillingReferralCode.put("en", "REFERRAL CODE");
        mapCarWashAddBillingReferralCode.put("it", "CODICE PASSAPAROLA");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE", mapCarWashAddBillingReferralCode);

        Map<String, String> mapCarWashAddBillingSelectVehicle = new HashMap<String, String>();
        mapCarWashAddBillingSelectVehicle.put("en", "Select your vehicle");
        mapCarWashAddBillingSelectVehicle.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_SELECT_VEHICLE", mapCarWashAddBillingSelectVehicle);

        Map<String, String> mapCarWashAddBillingEnterToSave = new HashMap<String, String>();
        mapCarWashAddBillingEnterToSave.put("en", "Enter to save");
        mapCarWashAddBillingEnterToSave.put("it", "Invio per salvare");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_ENTER_TO_SAVE", mapCarWashAddBillingEnterToSave);

        Map<String, String> mapCarWashAddBillingPurchasePlan = new HashMap<String, String>();
        mapCarWashAddBillingPurchasePlan.put("en", "Purchase Plan");
        mapCarWashAddBillingPurchasePlan.put("it", "Registrati");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REGISTER", mapCarWashAddBillingPurchasePlan);

        Map<String, String> mapCarWashAddBillingPerMonth = new HashMap<String, String>();
        mapCarWashAddBillingPerMonth.put("en", "Per Month");
        mapCarWashAddBillingPerMonth.put("it", "Al Mese");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_PER_MONTH", mapCarWashAddBillingPerMonth);

        Map<String, String> mapCarWashAddBillingReferralCodeTitle = new HashMap<String, String>();
        mapCarWashAddBillingReferralCodeTitle.put("en", "Enter Referral Code");
        mapCarWashAddBillingReferralCodeTitle.put("it", "Inserisci il Codice di Riferimento");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_TITLE", mapCarWashAddBillingReferralCodeTitle);

        Map<String, String> mapCarWashAddBillingReferralCodeBody = new HashMap<String, String>();
        mapCarWashAddBillingReferralCodeBody.put("en", "Please enter your friend's referral code below and you will both save money");
        mapCarWashAddBillingReferralCodeBody.put("it", "Inserisci il codice di riferimento del tuo amico qui sotto e risparmierai entrambi");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_REFERRAL_CODE_MODAL_BODY", mapCarWashAddBillingReferralCodeBody);

        Map<String, String> mapCarWashAddBillingCouponCodeTitle = new HashMap<String, String>();
        mapCarWashAddBillingCouponCodeTitle.put("en", "Enter Coupon Code");
        mapCarWashAddBillingCouponCodeTitle.put("it", "Inserisci il Codice Coupon");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_TITLE", mapCarWashAddBillingCouponCodeTitle);

        Map<String, String> mapCarWashAddBillingCouponCodeBody = new HashMap<String, String>();
        mapCarWashAddBillingCouponCodeBody.put("en", "Please enter a valid coupon code below to save money on your wash program");
        mapCarWashAddBillingCouponCodeBody.put("it", "Inserisci un codice coupon valido di seguito per risparmiare sul programma di lavaggio");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_ADD_BILLING_FRAGMENT_COUPON_CODE_MODAL_BODY", mapCarWashAddBillingCouponCodeBody);

        Map<String, String> mapCarWashUpdateBillingPerMonth = new HashMap<String, String>();
        mapCarWashUpdateBillingPerMonth.put("en", "Per Month");
        mapCarWashUpdateBillingPerMonth.put("it", "Per Mese");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_UPDATE_BILLING_FRAGMENT_PER_MONTH", mapCarWashUpdateBillingPerMonth);

        Map<String, String> mapStringReferralHistoryTitle = new HashMap<String, String>();
        mapStringReferralHistoryTitle.put("en", "Completed Referrals");
        mapStringReferralHistoryTitle.put("it", "Referral Completati");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_REFERRAL_HISTORY_FRAGMENT_TITLE", mapStringReferralHistoryTitle);

        Map<String, String> mapStringNoReferrals = new HashMap<String, String>();
        mapStringNoReferrals.put("en", "No Completed\nReferrals Yet");
        mapStringNoReferrals.put("it", "Nessun Referral\nCompletato Ancora");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_REFERRAL_HISTORY_FRAGMENT_NO_REFERRALS", mapStringNoReferrals);

        Map<String, String> mapStringEnterToSave = new HashMap<String, String>();
        mapStringEnterToSave.put("en", "Enter to save");
        mapStringEnterToSave.put("it", "Invio per salvare");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ENTER_TO_SAVE", mapStringEnterToSave);

        Map<String, String> mapStringSelectVehicle = new HashMap<String, String>();
        mapStringSelectVehicle.put("en", "Select your vehicle");
        mapStringSelectVehicle.put("it", "Seleziona il tuo veicolo");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_SELECT_VEHICLE", mapStringSelectVehicle);

        Map<String, String> mapStringEnterAccountEmail = new HashMap<String, String>();
        mapStringEnterAccountEmail.put("en", "Enter account email");
        mapStringEnterAccountEmail.put("it", "Inserisci l'email dell'account");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_CANCEL_PLAN_FRAGMENT_ENTER_ACCOUNT_EMAIL", mapStringEnterAccountEmail);

        Map<String, String> mapRecipientMessage = new HashMap<String, String>();
        mapRecipientMessage.put("en", "Please enter the email address of the recipient for this gift card. The recipient will receive their eGift Card on this email account.");
        mapRecipientMessage.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_RECIPIENT_MESSAGE", mapRecipientMessage);

        Map<String, String> mapStringAddVehicleTitle = new HashMap<String, String>();
        mapStringAddVehicleTitle.put("en", "Add New Vehicle");
        mapStringAddVehicleTitle.put("it", "Aggiungi Nuovo Veicolo");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_TITLE", mapStringAddVehicleTitle);

        Map<String, String> mapStringAddVehicleInstructions = new HashMap<String, String>();
        mapStringAddVehicleInstructions.put("en", "Enter the details of your vehicle below");
        mapStringAddVehicleInstructions.put("it", "Inserisci i dettagli del tuo veicolo qui sotto");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_INSTRUCTIONS", mapStringAddVehicleInstructions);

        Map<String, String> mapStringAddVehicleSave = new HashMap<String, String>();
        mapStringAddVehicleSave.put("en", "Save");
        mapStringAddVehicleSave.put("it", "Salva");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SAVE", mapStringAddVehicleSave);

        Map<String, String> mapStringAddVehicleMake = new HashMap<String, String>();
        mapStringAddVehicleMake.put("en", "Select Make");
        mapStringAddVehicleMake.put("it", "Seleziona Marca");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MAKE", mapStringAddVehicleMake);

        Map<String, String> mapStringAddVehicleModel = new HashMap<String, String>();
        mapStringAddVehicleModel.put("en", "Select Model");
        mapStringAddVehicleModel.put("it", "Seleziona il Modello");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_MODEL", mapStringAddVehicleModel);

        Map<String, String> mapStringAddVehicleColor = new HashMap<String, String>();
        mapStringAddVehicleColor.put("en", "Select Color");
        mapStringAddVehicleColor.put("it", "Seleziona il Colore");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_SELECT_COLOR", mapStringAddVehicleColor);

        Map<String, String> mapStringAddVehicleLicensePlate = new HashMap<String, String>();
        mapStringAddVehicleLicensePlate.put("en", "Enter License Plate Number");
        mapStringAddVehicleLicensePlate.put("it", "Immettere il Numero di Targa");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_ADD_VEHICLE_FRAGMENT_ENTER_LICENSE_PLATE", mapStringAddVehicleLicensePlate);

        Map<String, String> mapCarWashOrderMessage1 = new HashMap<String, String>();
        // Ends with a trailing space so the order reference ID can follow directly, and
        // ATTENDANT_2 below starts with a period that closes the sentence. For example, joining
        // the three parts with ID A17 gives ...your order reference ID is A17. The attendant will
        // scan your phone to verify your purchase.
        mapCarWashOrderMessage1.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        mapCarWashOrderMessage1.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l'ID del tuo ordine e ");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_1", mapCarWashOrderMessage1);

        Map<String, String> mapCarWashOrderMessage2 = new HashMap<String, String>();
        mapCarWashOrderMessage2.put("en", ". The attendant will scan your phone to verify your purchase.");
        mapCarWashOrderMessage2.put("it", ". Riceverai il ticket del servizio direttamente nella tua casella email.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE_ATTENDANT_2", mapCarWashOrderMessage2);

        Map<String, String> mapCarWashOrderCompleteTitle = new HashMap<String, String>();
        mapCarWashOrderCompleteTitle.put("en", "Order Complete!");
        mapCarWashOrderCompleteTitle.put("it", "Ordine Completato!");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_SERVICES_PAYMENT_STRIPE_FRAGMENT_ORDER_COMPLETE", mapCarWashOrderCompleteTitle);

        Map<String, String> mapCarWashMemberSummaryPlate = new HashMap<String, String>();
        mapCarWashMemberSummaryPlate.put("en", "Plate");
        mapCarWashMemberSummaryPlate.put("it", "Targa");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_PLATE", mapCarWashMemberSummaryPlate);

        Map<String, String> mapCarWashMemberSummaryBillingDate = new HashMap<String, String>();
        mapCarWashMemberSummaryBillingDate.put("en", "Next Billing Date");
        mapCarWashMemberSummaryBillingDate.put("it", "Prossima Data di Fatturazione");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_NEXT_BILLING_DATE", mapCarWashMemberSummaryBillingDate);

        Map<String, String> mapCarWashMemberSummaryCancellationDate = new HashMap<String, String>();
        mapCarWashMemberSummaryCancellationDate.put("en", "Cancellation Date");
        mapCarWashMemberSummaryCancellationDate.put("it", "Data di Annullamento");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAR_WASH_MEMBER_CLUB_SUMMARY_FRAGMENT_CANCELLATION_DATE", mapCarWashMemberSummaryCancellationDate);

        Map<String, String> mapLoyaltyPointsFragmentErrorMessage1 = new HashMap<String, String>();
        // Built to wrap a number: this part ends with a space and MESSAGE_2 starts with one. With
        // 40 points short, the joined English text reads Not enough points yet! You need 40 more
        // points to redeem.
        mapLoyaltyPointsFragmentErrorMessage1.put("en", "Not enough points yet! You need ");
        mapLoyaltyPointsFragmentErrorMessage1.put("it", "Ancora non abbastanza punti! Per riscattare sono necessari ");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_1", mapLoyaltyPointsFragmentErrorMessage1);

        Map<String, String> mapLoyaltyPointsFragmentErrorMessage2 = new HashMap<String, String>();
        mapLoyaltyPointsFragmentErrorMessage2.put("en", " more points to redeem.");
        mapLoyaltyPointsFragmentErrorMessage2.put("it", " punti in piu.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_LOYALTY_POINTS_FRAGMENT_ERROR_MESSAGE_2", mapLoyaltyPointsFragmentErrorMessage2);

        Map<String, String> mapLoyaltyPointsFragmentRedeemBalanceMessage1 = new HashMap<String, String>();
        // Together with MESSAGE_2 it wraps a reward amount, and both parts carry the surrounding
        // spaces. With $5, the English reads Just click 'Yes' below if you would like to add $5 to
        // your account balance (wallet).
        mapLoyaltyPointsFragmentRedeemBalanceMessage1.put("en", "Just click 'Yes' below if you would like to add ");
        mapLoyaltyPointsFragmentRedeemBalanceMessage1.put("it", "Fai clic su 'Si' di seguito se desideri aggiungere ");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_1", mapLoyaltyPointsFragmentRedeemBalanceMessage1);

        Map<String, String> mapLoyaltyPointsFragmentRedeemBalanceMessage2 = new HashMap<String, String>();
        mapLoyaltyPointsFragmentRedeemBalanceMessage2.put("en", " to your account balance (wallet).");
        mapLoyaltyPointsFragmentRedeemBalanceMessage2.put("it", " al saldo del tuo account (portafoglio).");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_LOYALTY_POINTS_FRAGMENT_REDEEM_BALANCE_MESSAGE_2", mapLoyaltyPointsFragmentRedeemBalanceMessage2);

        Map<String, String> mapRechargeSelectCard = new HashMap<String, String>();
        mapRechargeSelectCard.put("en", "Please select a card");
        mapRechargeSelectCard.put("it", "Seleziona una carta");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_BALANCE_STRIPE_FRAGMENT_SELECT_CARD", mapRechargeSelectCard);

        Map<String, String> mapRechargePayWith = new HashMap<String, String>();
        // The trailing space lets a payment method label be appended directly, with no separator
        // added by the caller.
        mapRechargePayWith.put("en", "Pay with ");
        mapRechargePayWith.put("it", "Paga con ");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_BALANCE_STRIPE_FRAGMENT_PAY_WITH", mapRechargePayWith);

        Map<String, String> mapRecipientMessage2 = new HashMap<String, String>();
        mapRecipientMessage2.put("en", "Please enter the email address of the recipient for this app gift card. The recipient will receive it on this email address.");
        mapRecipientMessage2.put("it", "Inserisci l'indirizzo e-mail del destinatario per questa carta regalo. Il destinatario ricevera la sua eGift Card su questo account di posta elettronica.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_GIFT_CARD_RECIPIENT_ENTRY_FRAGMENT_MESSAGE", mapRecipientMessage2);

        Map<String, String> mapRechargeOverview = new HashMap<String, String>();
        mapRechargeOverview.put("en", "Create your account to make\npurchases within the app\nat your convenience.");
        mapRechargeOverview.put("it", "Crea il tuo account e acquista credito da utilizzare a tuo piacimento su piu targhe.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_DESCRIPTION", mapRechargeOverview);

        Map<String, String> mapRechargeOverview2 = new HashMap<String, String>();
        mapRechargeOverview2.put("en", "Your Account Balance");
        mapRechargeOverview2.put("it", "Il Tuo Credito Prepagato");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_BALANCE_STRIPE_FRAGMENT_ACCOUNT_OVERVIEW_TITLE", mapRechargeOverview2);

        Map<String, String> mapPayWith = new HashMap<String, String>();
        mapPayWith.put("en", "Pay with ");
        mapPayWith.put("it", "Paga con ");
        // Same texts as the balance fragment's PAY_WITH entry but under a generic key. The two are
        // separate inner maps, so editing one does not change the other.
        localizedStrings.put("com.belvotra.BelvoTra.STRING_PAY_WITH", mapPayWith);

        Map<String, String> mapPleaseSelectCard = new HashMap<String, String>();
        mapPleaseSelectCard.put("en", "Please select a card");
        // The Italian wording differs from the balance fragment's SELECT_CARD entry above even
        // though the English matches. Which key a screen uses therefore decides the Italian text
        // it shows.
        mapPleaseSelectCard.put("it", "Prego selezionare una carta");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_PLEASE_SELECT_CARD", mapPleaseSelectCard);

        Map<String, String> mapProcessing = new HashMap<String, String>();
        mapProcessing.put("en", "Processing...");
        mapProcessing.put("it", "In Lavorazione...");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_PROCESSING", mapProcessing);

        Map<String, String> mapPaymentSuccessful = new HashMap<String, String>();
        mapPaymentSuccessful.put("en", "Payment Successful");
        mapPaymentSuccessful.put("it", "Pagamento Riuscito");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_PAYMENT_SUCCESSFUL", mapPaymentSuccessful);

        Map<String, String> mapPay = new HashMap<String, String>();
        mapPay.put("en", "Pay");
        mapPay.put("it", "Pagare");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_PAY", mapPay);

        Map<String, String> mapBuyUsingBalance = new HashMap<String, String>();
        mapBuyUsingBalance.put("en", "Buy Using Wallet");
        mapBuyUsingBalance.put("it", "Acquista Usando Credito Prepagato");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_BUY_USING_BALANCE", mapBuyUsingBalance);

        Map<String, String> mapBuyUsingCoupon = new HashMap<String, String>();
        mapBuyUsingCoupon.put("en", "Buy Using Coupon");
        mapBuyUsingCoupon.put("it", "Acquista Usando Il Coupon");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_BUY_USING_COUPON", mapBuyUsingCoupon);

        Map<String, String> mapBuyUsingBalanceCoupon = new HashMap<String, String>();
        mapBuyUsingBalanceCoupon.put("en", "Use Coupon & Balance");
        mapBuyUsingBalanceCoupon.put("it", "Acquista Usando Credito Prepagato i Coupon");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_BUY_USING_BALANCE_COUPON", mapBuyUsingBalanceCoupon);

        Map<String, String> mapUse = new HashMap<String, String>();
        mapUse.put("en", "Use");
        mapUse.put("it", "Usa");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_USE", mapUse);

        Map<String, String> mapBalance = new HashMap<String, String>();
        mapBalance.put("en", "Balance");
        mapBalance.put("it", "Prepagato");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_BALANCE", mapBalance);

        Map<String, String> mapCoupon = new HashMap<String, String>();
        mapCoupon.put("en", "Coupon");
        mapCoupon.put("it", "Coupon");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_COUPON", mapCoupon);

        Map<String, String> mapReferralCodeError = new HashMap<String, String>();
        mapReferralCodeError.put("en", "Please be sure to enter a referral code in order to save it.");
        mapReferralCodeError.put("it", "Assicurati di inserire un codice di riferimento per salvarlo.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_REFERRAL_CODE_ERROR", mapReferralCodeError);

        Map<String, String> mapStringCongratulations = new HashMap<String, String>();
        mapStringCongratulations.put("en", "Congratulations!");
        mapStringCongratulations.put("it", "Congratulazioni!");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CONGRATULATIONS", mapStringCongratulations);

        Map<String, String> mapStringCongratulationsComma = new HashMap<String, String>();
        // Ends with a comma and a space so a name can follow. checkDisplayDownloadCreditPrompt
        // does not use this entry: it uses only the plain CONGRATULATIONS key, and builds its
        // titled-with-name variant from an English literal.
        mapStringCongratulationsComma.put("en", "Congratulations, ");
        mapStringCongratulationsComma.put("it", "Congratulazioni, ");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CONGRATULATIONS_COMMA", mapStringCongratulationsComma);

        Map<String, String> mapStringIsThisEmailCorrect = new HashMap<String, String>();
        mapStringIsThisEmailCorrect.put("en", "Is This Email Correct?");
        mapStringIsThisEmailCorrect.put("it", "Questa Email e Corretta?");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_IS_THIS_EMAIL_CORRECT", mapStringIsThisEmailCorrect);

        Map<String, String> mapStringNo = new HashMap<String, String>();
        mapStringNo.put("en", "No");
        mapStringNo.put("it", "No");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_NO", mapStringNo);

        Map<String, String> mapStringYes = new HashMap<String, String>();
        mapStringYes.put("en", "Yes");
        mapStringYes.put("it", "Si");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_YES", mapStringYes);

        Map<String, String> mapStringChangePassword = new HashMap<String, String>();
        mapStringChangePassword.put("en", "Change Password");
        mapStringChangePassword.put("it", "Cambia la Password");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CHANGE_PASSWORD", mapStringChangePassword);

        Map<String, String> mapStringCurrentPassword = new HashMap<String, String>();
        mapStringCurrentPassword.put("en", "Current Password");
        mapStringCurrentPassword.put("it", "Password Attuale");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CURRENT_PASSWORD", mapStringCurrentPassword);

        Map<String, String> mapStringNewPassword = new HashMap<String, String>();
        mapStringNewPassword.put("en", "New Password");
        mapStringNewPassword.put("it", "Nuova Password");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_NEW_PASSWORD", mapStringNewPassword);

        Map<String, String> mapStringConfirmNewPassword = new HashMap<String, String>();
        mapStringConfirmNewPassword.put("en", "Confirm New Password");
        mapStringConfirmNewPassword.put("it", "Conferma la Nuova Password");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CONFIRM_NEW_PASSWORD", mapStringConfirmNewPassword);

        Map<String, String> mapStringChangeYourPassword = new HashMap<String, String>();
        mapStringChangeYourPassword.put("en", "Change Your Password");
        mapStringChangeYourPassword.put("it", "Cambia la Tua Password");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CHANGE_YOUR_PASSWORD", mapStringChangeYourPassword);

        Map<String, String> mapStringUpdateCard = new HashMap<String, String>();
        mapStringUpdateCard.put("en", "Update Card");
        mapStringUpdateCard.put("it", "Aggiorna Tua Carta");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_UPDATE_CARD", mapStringUpdateCard);

        Map<String, String> mapStringAddNewCardDetails = new HashMap<String, String>();
        mapStringAddNewCardDetails.put("en", "Add New Card Details");
        mapStringAddNewCardDetails.put("it", "Aggiungi Nuovi Dettagli della Carta");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ADD_NEW_CARD_DETAILS", mapStringAddNewCardDetails);

        Map<String, String> mapStringNoUsageYet = new HashMap<String, String>();
        mapStringNoUsageYet.put("en", "No Usage Yet");
        mapStringNoUsageYet.put("it", "Ancora Nessun Utilizzo");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_NO_USAGE_YET", mapStringNoUsageYet);

        Map<String, String> mapStringTapHereToContinue = new HashMap<String, String>();
        mapStringTapHereToContinue.put("en", "Tap Here\nto Continue");
        mapStringTapHereToContinue.put("it", "Tocca Qui\nper Continuare");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_TAP_HERE_TO_CONTINUE", mapStringTapHereToContinue);

        Map<String, String> mapStringCameraPermissionError = new HashMap<String, String>();
        // The English text runs to seven lines, one of them blank; the Italian runs to five. A
        // view showing this string has to hold whichever layout the current language produces.
        mapStringCameraPermissionError.put("en", "Unable to Access Camera\nOr Save Photos\n\nPlease Check Your\nApp Permissions to\nUse This Feature\nby Tapping Here");
        mapStringCameraPermissionError.put("it", "Impossibile Accedere alla\nFotocamera o Salvare le Foto.\nControlla le Autorizzazioni\nper Utilizzare Questa\nFunzione Toccando Qui");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CAMERA_PERMISSION_ERROR", mapStringCameraPermissionError);

        Map<String, String> mapStringNoInternetConnectionTitle = new HashMap<String, String>();
        mapStringNoInternetConnectionTitle.put("en", "No Internet Connection");
        mapStringNoInternetConnectionTitle.put("it", "Nessuna Connessione Internet");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_NO_INTERNET_CONNECTION_TITLE", mapStringNoInternetConnectionTitle);

        Map<String, String> mapStringNoInternetConnectionMessage = new HashMap<String, String>();
        mapStringNoInternetConnectionMessage.put("en", "This app requires an active Internet connection to function. Please try again once your connection is restored.");
        mapStringNoInternetConnectionMessage.put("it", "Questa app richiede una connessione Internet attiva per funzionare. Riprova una volta ripristinata la connessione.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_NO_INTERNET_CONNECTION_MESSAGE", mapStringNoInternetConnectionMessage);

        Map<String, String> mapStringReferralEmailSubject = new HashMap<String, String>();
        // A subject prefix with a trailing space, so a name can be appended to form the full
        // subject line.
        mapStringReferralEmailSubject.put("en", "Here's a free credit on ");
        mapStringReferralEmailSubject.put("it", "Ecco un credito gratuito per ");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_REFERRAL_CREDIT_EMAIL_SUBJECT", mapStringReferralEmailSubject);

        Map<String, String> mapStringError = new HashMap<String, String>();
        mapStringError.put("en", "Error");
        mapStringError.put("it", "Errore");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ERROR", mapStringError);

        Map<String, String> mapStringReferralCode = new HashMap<String, String>();
        mapStringReferralCode.put("en", "Referral Code");
        mapStringReferralCode.put("it", "Codice Passaparola");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_REFERRAL_CODE", mapStringReferralCode);

        Map<String, String> mapStringDone = new HashMap<String, String>();
        mapStringDone.put("en", "Done");
        mapStringDone.put("it", "Fatto");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_DONE", mapStringDone);

        Map<String, String> mapStringCancel = new HashMap<String, String>();
        mapStringCancel.put("en", "Cancel");
        mapStringCancel.put("it", "Cancella");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CANCEL", mapStringCancel);

        Map<String, String> mapStringSaveCard = new HashMap<String, String>();
        mapStringSaveCard.put("en", "Save Card");
        mapStringSaveCard.put("it", "Salva Carta");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_SAVE_CARD", mapStringSaveCard);

        Map<String, String> mapStringOrderComplete = new HashMap<String, String>();
        mapStringOrderComplete.put("en", "Order Complete!");
        mapStringOrderComplete.put("it", "Ordine Completato!");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ORDER_COMPLETE", mapStringOrderComplete);

        Map<String, String> mapStringOrderMessage = new HashMap<String, String>();
        mapStringOrderMessage.put("en", "Thank you for your purchase! Your order was successfully processed, and your order reference ID is ");
        mapStringOrderMessage.put("it", "Grazie per il tuo acquisto! Il tuo ordine e stato processato con successo, l'ID del tuo ordine e ");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_BALANCE_STRIPE_FRAGMENT_ORDER_SUCCESS_MESSAGE", mapStringOrderMessage);

        Map<String, String> mapStringLoadingVehicles = new HashMap<String, String>();
        mapStringLoadingVehicles.put("en", "Loading vehicles... please wait a second and try again.");
        mapStringLoadingVehicles.put("it", "Database veicoli in caricamento... attendi un istante e riprova.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_LOADING_VEHICLES_ERROR_MESSAGE", mapStringLoadingVehicles);

        // Same texts as STRING_IS_THIS_EMAIL_CORRECT above. Both keys exist independently, so
        // editing one does not change the other.
        Map<String, String> mapStringIsEmailCorrect = new HashMap<String, String>();
        mapStringIsEmailCorrect.put("en", "Is This Email Correct?");
        mapStringIsEmailCorrect.put("it", "Questa Email e Corretta?");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_IS_EMAIL_CORRECT", mapStringIsEmailCorrect);

        Map<String, String> mapStringCurrentStoredCard = new HashMap<String, String>();
        mapStringCurrentStoredCard.put("en", "Current Stored Card");
        mapStringCurrentStoredCard.put("it", "Carta Memorizzata");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CURRENT_STORED_CARD", mapStringCurrentStoredCard);

        Map<String, String> mapStringSignUpOrSignIn = new HashMap<String, String>();
        mapStringSignUpOrSignIn.put("en", "Sign Up or Sign Into Your Account");
        mapStringSignUpOrSignIn.put("it", "Iscriviti o Accedi al Tuo Account");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_SIGN_UP_OR_SIGN_IN", mapStringSignUpOrSignIn);

        Map<String, String> mapStringShareEmailBody = new HashMap<String, String>();
        mapStringShareEmailBody.put("en", "Check out this great new app I'm using");
        mapStringShareEmailBody.put("it", "Dai un'occhiata a questa nuova fantastica app che sto usando");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_SHARE_EMAIL_BODY", mapStringShareEmailBody);

        Map<String, String> mapStringRateAppHowDoYouLike = new HashMap<String, String>();
        mapStringRateAppHowDoYouLike.put("en", "How do you like this app so far");
        mapStringRateAppHowDoYouLike.put("it", "Ti piace quest'app finora");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_RATE_APP_HOW_DO_YOU_LIKE", mapStringRateAppHowDoYouLike);

        Map<String, String> mapStringItsOk = new HashMap<String, String>();
        mapStringItsOk.put("en", "It's OK");
        mapStringItsOk.put("it", "E' OK");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ITS_OK", mapStringItsOk);

        Map<String, String> mapStringItsGreat = new HashMap<String, String>();
        mapStringItsGreat.put("en", "It's Great!");
        mapStringItsGreat.put("it", "E' GRANDE!");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ITS_GREAT", mapStringItsGreat);

        Map<String, String> mapStringRateLovetoHearMore = new HashMap<String, String>();
        mapStringRateLovetoHearMore.put("en", "We'd love to hear more");
        mapStringRateLovetoHearMore.put("it", "Ci piacerebbe saperne di piu");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_RATE_LOVE_TO_HEAR_MORE", mapStringRateLovetoHearMore);

        Map<String, String> mapStringNegativeRatingPromptBody = new HashMap<String, String>();
        mapStringNegativeRatingPromptBody.put("en", "Sorry to hear this app is not quite meeting your expectations. Would you mind telling us how we can make it better?");
        mapStringNegativeRatingPromptBody.put("it", "Ci dispiace sapere che questa app non soddisfa le tue aspettative. Ti dispiacerebbe dirci come possiamo migliorarla?");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_NEGATIVE_RATING_PROMPT_BODY", mapStringNegativeRatingPromptBody);

        Map<String, String> mapStringNotNow = new HashMap<String, String>();
        mapStringNotNow.put("en", "Not Now");
        mapStringNotNow.put("it", "Non Adesso");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_NOT_NOW", mapStringNotNow);

        Map<String, String> mapStringGiveFeedback = new HashMap<String, String>();
        mapStringGiveFeedback.put("en", "Give Feedback");
        mapStringGiveFeedback.put("it", "Scrivici");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_GIVE_FEEDBACK", mapStringGiveFeedback);

        Map<String, String> mapStringExcellent = new HashMap<String, String>();
        mapStringExcellent.put("en", "Excellent");
        mapStringExcellent.put("it", "Eccellente");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_EXCELLENT", mapStringExcellent);

        Map<String, String> mapStringGiveRating = new HashMap<String, String>();
        mapStringGiveRating.put("en", "Give Rating");
        mapStringGiveRating.put("it", "Scrivi Recensione");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_GIVE_RATING", mapStringGiveRating);

        Map<String, String> mapStringPositiveRatingPromptBody = new HashMap<String, String>();
        // Each \n\n pair separates the three paragraphs of the positive rating prompt, in both
        // languages.
        mapStringPositiveRatingPromptBody.put("en", "So glad you've had a great experience so far!\n\nWould you mind doing us a small favor and rate us on the App Store?\n\nYour positive feedback is really important and helps us to keep improving this app.");
        mapStringPositiveRatingPromptBody.put("it", "Siamo cosi felici che tu abbia avuto un'ottima esperienza finora!\n\nTi dispiacerebbe farci un piccolo favore e votarci sull'App Store?\n\nIl tuo feedback positivo e davvero importante e ci aiuta a continuare a migliorare quest'APP.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_POSITIVE_RATING_PROMPT_BODY", mapStringPositiveRatingPromptBody);

        Map<String, String> mapStringCancellationComplete = new HashMap<String, String>();
        mapStringCancellationComplete.put("en", "Cancellation Complete");
        mapStringCancellationComplete.put("it", "Cancellazione Completata");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CANCELLATION_COMPLETE", mapStringCancellationComplete);

        Map<String, String> mapStringResetYourPassword = new HashMap<String, String>();
        mapStringResetYourPassword.put("en", "Reset Your Password");
        mapStringResetYourPassword.put("it", "Resetta la tua Password");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_RESET_YOUR_PASSWORD", mapStringResetYourPassword);

        Map<String, String> mapStringResetYourPasswordDescription = new HashMap<String, String>();
        mapStringResetYourPasswordDescription.put("en", "Just enter the email address for your\naccount and we will email you a reset\npassword.");
        mapStringResetYourPasswordDescription.put("it", "Inserisci l'indirizzo email del tuo account e ti invieremo una email per il reset della password.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_RESET_YOUR_PASSWORD_DESCRIPTION", mapStringResetYourPasswordDescription);

        Map<String, String> mapStringEmailAddress = new HashMap<String, String>();
        mapStringEmailAddress.put("en", "Email Address");
        mapStringEmailAddress.put("it", "Indirizzo Email");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_EMAIL_ADDRESS", mapStringEmailAddress);

        Map<String, String> mapStringConfirmEmailAddress = new HashMap<String, String>();
        mapStringConfirmEmailAddress.put("en", "Confirm Email Address");
        mapStringConfirmEmailAddress.put("it", "Conferma l'Indirizzo E-mail");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CONFIRM_EMAIL_ADDRESS", mapStringConfirmEmailAddress);

        Map<String, String> mapStringPassword = new HashMap<String, String>();
        mapStringPassword.put("en", "Password");
        mapStringPassword.put("it", "Password");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_PASSWORD", mapStringPassword);

        Map<String, String> mapStringConfirmPassword = new HashMap<String, String>();
        mapStringConfirmPassword.put("en", "Confirm Password");
        mapStringConfirmPassword.put("it", "Conferma Password");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_CONFIRM_PASSWORD", mapStringConfirmPassword);

        Map<String, String> mapStringResetMyPassword = new HashMap<String, String>();
        mapStringResetMyPassword.put("en", "Reset My Password");
        mapStringResetMyPassword.put("it", "Resetta la Password");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_RESET_MY_PASSWORD", mapStringResetMyPassword);

        Map<String, String> mapStringPasswordIsReset = new HashMap<String, String>();
        mapStringPasswordIsReset.put("en", "Your Password is Reset");
        mapStringPasswordIsReset.put("it", "La Tua Password e Resettata");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_YOUR_PASSWORD_IS_RESET", mapStringPasswordIsReset);

        Map<String, String> mapStringForgotYourPassword = new HashMap<String, String>();
        mapStringForgotYourPassword.put("en", "Forgot Your Password?");
        mapStringForgotYourPassword.put("it", "Hai Dimenticato la Password?");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_FORGOT_YOUR_PASSWORD", mapStringForgotYourPassword);

        Map<String, String> mapStringSignIn = new HashMap<String, String>();
        mapStringSignIn.put("en", "Sign In");
        mapStringSignIn.put("it", "Accedi");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_SIGN_IN", mapStringSignIn);

        Map<String, String> mapStringSignUp = new HashMap<String, String>();
        mapStringSignUp.put("en", "Sign Up");
        mapStringSignUp.put("it", "Iscriviti");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_SIGN_UP", mapStringSignUp);

        Map<String, String> mapStringJoinNow = new HashMap<String, String>();
        mapStringJoinNow.put("en", "Create New Account");
        mapStringJoinNow.put("it", "Crea Account");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_JOIN_NOW", mapStringJoinNow);

        Map<String, String> mapStringMembershipAwaits = new HashMap<String, String>();
        mapStringMembershipAwaits.put("en", "Your Membership Awaits");
        mapStringMembershipAwaits.put("it", "La Tua Iscrizione Attende");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_YOUR_MEMBERSHIP_AWAITS", mapStringMembershipAwaits);

        Map<String, String> mapAccountDescriptionMemberClub = new HashMap<String, String>();
        mapAccountDescriptionMemberClub.put("en", "Join our member wash program and\nenjoy the convenience and hassle-free\nclean car experience.");
        mapAccountDescriptionMemberClub.put("it", "Unisciti al nostro programma Unlimited e goditi la comodita e l'esperienza di un auto sempre pulita.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_MEMBER_CLUB", mapAccountDescriptionMemberClub);

        Map<String, String> mapAccountSignUpTitleMemberClub = new HashMap<String, String>();
        mapAccountSignUpTitleMemberClub.put("en", "Member Sign Up");
        mapAccountSignUpTitleMemberClub.put("it", "Iscrizione Membro");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_MEMBER_SIGN_UP", mapAccountSignUpTitleMemberClub);

        Map<String, String> mapAccountSignUpDescriptionMemberClub = new HashMap<String, String>();
        mapAccountSignUpDescriptionMemberClub.put("en", "Just enter your info below so we\nknow where to send your member updates.");
        mapAccountSignUpDescriptionMemberClub.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare gli aggiornamenti dei membri.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_MEMBER_CLUB", mapAccountSignUpDescriptionMemberClub);

        Map<String, String> mapAccountSignInDescriptionMemberClub = new HashMap<String, String>();
        mapAccountSignInDescriptionMemberClub.put("en", "Just enter your login info below\nto access your member perks.");
        mapAccountSignInDescriptionMemberClub.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai premi dei membri.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_MEMBER_CLUB", mapAccountSignInDescriptionMemberClub);

        Map<String, String> mapStartWashingNow = new HashMap<String, String>();
        mapStartWashingNow.put("en", "Start Washing Now");
        mapStartWashingNow.put("it", "Inizia a Lavare Ora");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_START_WASHING_NOW", mapStartWashingNow);

        Map<String, String> mapAccountDescriptionSingleWash = new HashMap<String, String>();
        mapAccountDescriptionSingleWash.put("en", "Create your wash account and\nenjoy our convenient and hassle-free\nclean car experience.");
        mapAccountDescriptionSingleWash.put("it", "Crea il tuo account e goditi la comodita e l'esperienza di un auto sempre pulita.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SINGLE_WASH", mapAccountDescriptionSingleWash);

        Map<String, String> mapSignUpNow = new HashMap<String, String>();
        mapSignUpNow.put("en", "Sign Up Now");
        mapSignUpNow.put("it", "Iscriviti Ora");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_SIGN_UP_NOW", mapSignUpNow);

        Map<String, String> mapAccountSignInDescriptionSingleWash = new HashMap<String, String>();
        mapAccountSignInDescriptionSingleWash.put("en", "Just enter your login info below\nto access your wash account.");
        mapAccountSignInDescriptionSingleWash.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account di lavaggio.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SINGLE_WASH", mapAccountSignInDescriptionSingleWash);

        Map<String, String> mapYourEgiftAccount = new HashMap<String, String>();
        mapYourEgiftAccount.put("en", "Your eGift Account");
        mapYourEgiftAccount.put("it", "Il tuo eGift Account");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_YOUR_EGIFT_ACCOUNT", mapYourEgiftAccount);

        Map<String, String> mapAccountDescriptionGiftCard = new HashMap<String, String>();
        mapAccountDescriptionGiftCard.put("en", "Create your account to send\nelectronic gift cards\nat your convenience.");
        mapAccountDescriptionGiftCard.put("it", "Crea il tuo account per inviare buoni regalo elettronici a tuo piacimento.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_GIFT_CARD", mapAccountDescriptionGiftCard);

        Map<String, String> mapAccountSignUpTitleGiftCard = new HashMap<String, String>();
        mapAccountSignUpTitleGiftCard.put("en", "Account Sign Up");
        mapAccountSignUpTitleGiftCard.put("it", "Registrazione dell'Account");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_UP", mapAccountSignUpTitleGiftCard);

        Map<String, String> mapAccountSignUpDescriptionGiftCard = new HashMap<String, String>();
        mapAccountSignUpDescriptionGiftCard.put("en", "Just enter your info below so we\nknow where to send your gift receipts.");
        mapAccountSignUpDescriptionGiftCard.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare le ricevute del regalo.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_GIFT_CARD", mapAccountSignUpDescriptionGiftCard);

        Map<String, String> mapAccountSignInDescriptionGiftCard = new HashMap<String, String>();
        mapAccountSignInDescriptionGiftCard.put("en", "Just enter your login info below\nto send a gift card now.");
        mapAccountSignInDescriptionGiftCard.put("it", "Inserisci le tue informazioni di accesso qui sotto per inviare un buono regalo ora.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_GIFT_CARD", mapAccountSignInDescriptionGiftCard);

        Map<String, String> mapYourBonusAwaits = new HashMap<String, String>();
        mapYourBonusAwaits.put("en", "Your Bonus Awaits");
        mapYourBonusAwaits.put("it", "Il Tuo Bonus Attende");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_YOUR_BONUS_AWAITS", mapYourBonusAwaits);

        Map<String, String> mapAccountDescriptionReferral = new HashMap<String, String>();
        mapAccountDescriptionReferral.put("en", "Join our referral program and\nearn FREE credit on your purchases\nfor every new customer you bring in.");
        mapAccountDescriptionReferral.put("it", "Unisciti al nostro programma passaparola e guadagna credito GRATUITO per ogni nuovo cliente che porti.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_REFERRAL_CODE", mapAccountDescriptionReferral);

        Map<String, String> mapAccountSignUpDescriptionReferral = new HashMap<String, String>();
        mapAccountSignUpDescriptionReferral.put("en", "Just enter your info below so we\nknow where to send your bonus awards.");
        mapAccountSignUpDescriptionReferral.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i premi bonus.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_REFERRAL_CODE", mapAccountSignUpDescriptionReferral);

        Map<String, String> mapAccountSignUpDescriptionBalance = new HashMap<String, String>();
        mapAccountSignUpDescriptionBalance.put("en", "Just enter your info below so we\nknow where to send your rewards.");
        mapAccountSignUpDescriptionBalance.put("it", "Inserisci le tue informazioni qui sotto cosi noi sapere dove inviare i tuoi premi.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_BALANCE", mapAccountSignUpDescriptionBalance);

        Map<String, String> mapAccountSignInDescriptionBalance = new HashMap<String, String>();
        mapAccountSignInDescriptionBalance.put("en", "Just enter your login info below\nto access your rewards.");
        mapAccountSignInDescriptionBalance.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi premi.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_BALANCE", mapAccountSignInDescriptionBalance);

        Map<String, String> mapYourPointsBalance = new HashMap<String, String>();
        mapYourPointsBalance.put("en", "Your Points Balance");
        mapYourPointsBalance.put("it", "Il Tuo Saldo Punti");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_YOUR_POINTS_BALANCE", mapYourPointsBalance);

        Map<String, String> mapAccountDescriptionLoyaltyPoints = new HashMap<String, String>();
        mapAccountDescriptionLoyaltyPoints.put("en", "Create your account to earn\nloyalty reward points on\nevery in-app purchase.");
        mapAccountDescriptionLoyaltyPoints.put("it", "Crea il tuo account per guadagnare punti fedelta su ogni acquisto in-app.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_LOYALTY_POINTS", mapAccountDescriptionLoyaltyPoints);

        Map<String, String> mapAccountSignInDescriptionLoyaltyPoints = new HashMap<String, String>();
        mapAccountSignInDescriptionLoyaltyPoints.put("en", "Just enter your login info below\nto access your reward points.");
        mapAccountSignInDescriptionLoyaltyPoints.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere ai tuoi punti premio.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_LOYALTY_POINTS", mapAccountSignInDescriptionLoyaltyPoints);

        Map<String, String> mapAccountSignInDescriptionFleet = new HashMap<String, String>();
        mapAccountSignInDescriptionFleet.put("en", "Just enter the fleet account\nlogin info that was sent to you\nto start washing.");
        mapAccountSignInDescriptionFleet.put("it", "Inserirsci i dati di accesso dell'account flotta aziendale che ti sono state inviate per acquistare i lavaggi.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_FLEET", mapAccountSignInDescriptionFleet);

        Map<String, String> mapYourAccount = new HashMap<String, String>();
        mapYourAccount.put("en", "Your Account");
        mapYourAccount.put("it", "Il Tuo Account");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_YOUR_ACCOUNT", mapYourAccount);

        Map<String, String> mapAccountDescriptionSettingsSignIn = new HashMap<String, String>();
        mapAccountDescriptionSettingsSignIn.put("en", "Create a free account for easy\naccess to premium features\nin our app.");
        mapAccountDescriptionSettingsSignIn.put("it", "Crea un account gratuito per accedere facilmente alle funzioni premium della nostra app.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ACCOUNT_OVERVIEW_DESCRIPTION_SETTINGS_SIGN_IN", mapAccountDescriptionSettingsSignIn);

        Map<String, String> mapAccountSignUpDescriptionSettingsSignIn = new HashMap<String, String>();
        mapAccountSignUpDescriptionSettingsSignIn.put("en", "Just enter your info below to\ncreate your account.");
        mapAccountSignUpDescriptionSettingsSignIn.put("it", "Inserisci le tue informazioni qui sotto per crea il tuo account.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_UP_DESCRIPTION_SETTINGS_SIGN_IN", mapAccountSignUpDescriptionSettingsSignIn);

        Map<String, String> mapAccountSignInDescriptionSettingsSignIn = new HashMap<String, String>();
        mapAccountSignInDescriptionSettingsSignIn.put("en", "Just enter your login info below\nto access your account.");
        mapAccountSignInDescriptionSettingsSignIn.put("it", "Inserisci le tue informazioni di accesso qui sotto per accedere al tuo account.");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_ACCOUNT_SIGN_IN_DESCRIPTION_SETTINGS_SIGN_IN", mapAccountSignInDescriptionSettingsSignIn);

        Map<String, String> mapFirstName = new HashMap<String, String>();
        mapFirstName.put("en", "First Name");
        mapFirstName.put("it", "Nome di Battesimo");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_FIRST_NAME", mapFirstName);

        Map<String, String> mapSignMeUp = new HashMap<String, String>();
        mapSignMeUp.put("en", "Sign Me Up");
        mapSignMeUp.put("it", "Iscrivimi");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_SIGN_ME_UP", mapSignMeUp);

        Map<String, String> mapHowToRedeem = new HashMap<String, String>();
        mapHowToRedeem.put("en", "How to Redeem");
        mapHowToRedeem.put("it", "Come Riscattare");
        localizedStrings.put("com.belvotra.BelvoTra.STRING_HOW_TO_REDEEM", mapHowToRedeem);

        Map<String, String> mapCouponDetails = new HashMap<String, String>();
        mapCouponDetails.put("en", "Coupon Details");
        mapCouponDetails.put("it", "Dettagli del Coupon");
        // This is the last entry. A new string needs its own inner map with both en and it here,
        // since nothing outside this block adds to localizedStrings and a missing language code
        // returns null.
        localizedStrings.put("com.belvotra.BelvoTra.STRING_COUPON_DETAILS", mapCouponDetails);
    }

    // Returns the singleton shared instance
    public static AppManager getInstance()
    {
        // Returns the instance stored by onCreate, or null before that. Methods in this class also
        // call it on themselves, so they read the same fields whether they are reached through the
        // instance or through this static accessor.
        return instance;
    }

    // This is an overridden onCreate() method to assign the singleton shared instance to this object
    public void onCreate()
    {
        // Call back to main onCreate() method
        super.onCreate();

        // Assign the singleton instance to class reference variable
        instance = this;

        // Initialize the volley request queue object
        httpRequestQueue = Volley.newRequestQueue(getApplicationContext());

        // Print relevant information
        Log.i("INFO", "Inside Application onCreate()... Current SDK [" + Build.VERSION.SDK_INT + "]");

        // Register activity lifecycle callbacks (for debugging)
        registerActivityLifecycleCallbacks(new AppManagerActivityLifecycleCallbacks());

        // Enable OneSignal Push Notifications for push notification
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
        // The push SDK is given the Application itself, a context that lives as long as the
        // process. It is initialised before the app ID and the handlers are set below.
        OneSignal.initWithContext(this);
        // A fixed app ID compiled into the code. The push SDK registers this device under
        // whichever ID is set here, so changing it moves the device to a different push app.
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");
        // Opening a notification only sets openedPushNotification to true and starts no screen.
        // Code that wants to react has to read that flag.
        OneSignal.setNotificationOpenedHandler(new PushNotificationOpenedHandler());
        // Incoming notifications are rebroadcast with the PUSH_NOTIFICATION_RECEIVED action, so
        // any registered receiver can react.
        OneSignal.setRemoteNotificationReceivedHandler(new PushNotificationReceivedHandler());
        // Device state is read once, here at startup. If push registration has not completed yet,
        // the IDs below may be missing; the check that follows covers that case by skipping the
        // save.
        OSDeviceState device = OneSignal.getDeviceState();
        // The player ID identifies this device to the push service. It is logged, stored and, when
        // a device ID exists, sent to the backend together with the push token.
        String oneSignalPlayerId = device.getUserId();
        // The push token is read from the same state object as the player ID, so both values come
        // from one snapshot.
        String firebaseMessagingDeviceToken = device.getPushToken();
        Log.i("INFO", "----------------------------------------------------------------");
        Log.i("INFO", "OneSignal Player ID [" + oneSignalPlayerId + "], Device Token [" + firebaseMessagingDeviceToken + "]");
        Log.i("INFO", "----------------------------------------------------------------");
        // Both IDs must be non-null and non-empty. On a first launch where registration has not
        // finished, either may be missing; then nothing is stored and no request is made in this
        // run.
        if ((oneSignalPlayerId != null) && (oneSignalPlayerId.isEmpty() == false) && (firebaseMessagingDeviceToken != null) && (firebaseMessagingDeviceToken.isEmpty() == false))
        {
            // This is the same preferences file every getter in this class reads, so
            // getAppDeviceId and the request helpers see the values written here.
            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
            editor.putString("com.belvotra.BelvoTra.KEY_ONESIGNAL_PLAYER_ID", oneSignalPlayerId);
            editor.putString("com.belvotra.BelvoTra.KEY_CURRENT_FIREBASE_MESSAGING_DEVICE_TOKEN", firebaseMessagingDeviceToken);
            // commit writes synchronously and returns only after the values are on disk, so they
            // survive even if the process ends right after startup.
            editor.commit();
            // getInstance works here only because instance was assigned at the top of this method.
            // With no stored device ID the backend save is skipped and the IDs stay only in
            // preferences; nothing in this method tries again.
            if (AppManager.getInstance().getAppDeviceId().equals(""))
                Log.i("INFO", "Can't Save Device Token and Player ID on Server Yet... Missing Device ID");
            else
                AppManager.getInstance().saveDeviceTokenPlayerId(firebaseMessagingDeviceToken, oneSignalPlayerId);
        }

        // CardConnect Configuration
        CCConsumer.getInstance().getApi().setEndPoint("https://drb.cardconnect.com");

        // Initialize Text to Speech
        textToSpeech = new TextToSpeech(this.getApplicationContext(),
            new TextToSpeech.OnInitListener()
            {
                // Runs once the engine reports its status. Only a SUCCESS status leads to using
                // the textToSpeech field and setting the ready flag.
                public void onInit(int status)
                {
                    Log.i("INFO", "Text to Speech Initialization Complete... Status [" + status + "]");
                    // Any status other than SUCCESS leaves textToSpeechReady false for the rest of
                    // the process, so speakText stays silent. Nothing here retries the
                    // initialisation.
                    if(status == TextToSpeech.SUCCESS)
                    {
                        // Set the default local for Text to Speech engine
                        textToSpeech.setLanguage(Locale.US);
                        // Set only after the language is chosen, so the first spoken text already
                        // uses US English.
                        textToSpeechReady = true;
                    }
                }
            });
    }

    // This is an overridden onLowMemory() method to log an event
    public void onLowMemory()
    {
        // Call back to main onLowMemory() method
        super.onLowMemory();

        // Print relevant information
        Log.i("INFO", "Inside Application onLowMemory()...");
    }

    // This is an overridden onTerminate() method to log an event
    public void onTerminate()
    {
        // Call back to main onTerminate() method
        super.onTerminate();

        // Print relevant information
        Log.i("INFO", "Inside Application onTerminate()...");
    }

    // This method will invoke a web service to save device token and OneSignal Player ID on the server
    public void saveDeviceTokenPlayerId(String firebaseMessagingDeviceToken, String oneSignalPlayerId)
    {
        // Posts both IDs together with the app and device IDs. Each call sends one request and
        // changes nothing locally. onCreate calls it only once a device ID is stored.
        Log.i("INFO", "Save Device Token [" + firebaseMessagingDeviceToken + "] and OneSignal Player ID [" + oneSignalPlayerId + "]");

        // Retrieve shared preferences
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Get the stored device ID
        String deviceId = AppManager.getInstance().getAppDeviceId();

        // Setup the post parameters
        Map<String, String> postParams = new HashMap<String, String>();
        // getAppId returns the ID saved under KEY_APP_ID, or the fixed default when none is saved,
        // so this field is never empty.
        postParams.put("appid", AppManager.getInstance().getAppId());
        // Read from preferences at call time and sent as is. The non-empty check lives in
        // onCreate, not in this method.
        postParams.put("deviceid", deviceId);
        // deviceid, devicetoken and playerid are the JSON keys the backend script receives, so
        // renaming any of them changes what the server reads.
        postParams.put("devicetoken", firebaseMessagingDeviceToken);
        postParams.put("playerid", oneSignalPlayerId);

        // Setup request
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
        {
            // Volley delivers this on the main thread once a JSON reply arrives. The body is only
            // logged, so a successful save changes no local state.
            public void onResponse(JSONObject jsonObject)
            {
                // Log response for debugging
                Log.i("INFO", "Web Service Response (Save Device Token and Player ID) = [" + jsonObject.toString() + "]");
            }
        };
        // Receives timeouts, connection failures, non-2xx replies and bodies that are not valid
        // JSON. Each is only logged.
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Log error on debug window
                Log.i("INFO", "Error in Web Service Response (Save Device Token and Player ID)... Error Message [" + error.getMessage() + "]");
            }
        };

        // A non-null JSON body makes JsonObjectRequest send a POST with the map encoded as JSON.
        // The anonymous subclass exists only to add the header below.
        JsonObjectRequest request = new JsonObjectRequest("https://www.mobilebackend.example/ws/mobile/savedevicetokenplayerid.php", new JSONObject(postParams), successListener, errorListener)
        {
            // Volley asks for headers when it dispatches the request, so the token read below is
            // whatever is stored at send time, not at construction.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> customHeaders = new HashMap<String, String>();
                // getAccessToken yields an empty string when no token is stored, and that value
                // goes out unchanged in this header.
                customHeaders.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return customHeaders;
            }
        };

        // Override default retry policy and timeout
        request.setShouldCache(false);
        // Replaces Volley's default policy with a 0 ms initial timeout, which the underlying HTTP
        // connection treats as no time limit, and a retry count of -1. With a count below zero
        // Volley makes no retry attempt, so any failure goes straight to errorListener.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        // Try to get the response and pass all parameters
        httpRequestQueue.add(request);

        // Print debug message
        Log.i("INFO", "Invoked Web Service at URL [https://www.mobilebackend.example/ws/mobile/savedevicetokenplayerid.php], Post Parameters [" + postParams.toString() + "]");

    }

    // Attempts to submit a debug message to the server (it must be enabled in Styles panel)
    public void sendDebugMessage(String text)
    {
        // Check if debugging is enabled in styles panel from CMS
        String enabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("sendDebugEmailEnabled");
        // Only the exact string Y enables sending; an empty value, y, N or anything else disables
        // it. The lookup above needs appContent loaded with a styles object.
        boolean debuggingEnabled = ((! enabled.isEmpty()) && (enabled.equals("Y")));
        // When disabled, the method returns without logging or sending anything.
        if (debuggingEnabled == true)
        {
            // Print debug message
            Log.i("INFO", "Send Debug Message [" + text + "]");

            // Setup the POST key value pairs
            Map<String, String> postParams = new HashMap<String, String>();
            // The text is the only field posted. No app or device ID goes with it; the header
            // token is the only other data sent.
            postParams.put("debugmessage", text);

            // Setup request
            Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
            {
                // Runs on the main thread after a JSON reply. The reply is only logged.
                public void onResponse(JSONObject jsonObject)
                {
                    // Log response for debugging
                    Log.i("INFO", "Web Service Response (Send Debug Message) = [" + jsonObject.toString() + "]");
                }
            };
            // Failures are logged only; the message is not kept for a later attempt.
            Response.ErrorListener errorListener = new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    Log.i("INFO", "Error in Web Service Response (Send Debug Message)... Error Message [" + error.getMessage() + "]");
                }
            };

            // POST with the one-field JSON body. The subclass only adds the access-token header.
            JsonObjectRequest request = new JsonObjectRequest("https://www.mobilebackend.example/ws/mobile/senddebugmessage.php", new JSONObject(postParams), successListener, errorListener)
            {
                // Evaluated when the request leaves the queue, so the header carries the token
                // stored at that moment.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError
                {
                    Map<String, String> customHeaders = new HashMap<String, String>();
                    customHeaders.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                    return customHeaders;
                }
            };

            // Override default retry policy and timeout
            request.setShouldCache(false);
            // Same no-retry policy as the other requests here, so a debug message that fails is
            // simply dropped.
            request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

            // Try to get the response and pass all parameters
            httpRequestQueue.add(request);

            // Print debug message
            Log.i("INFO", "Invoked Web Service at URL [https://www.mobilebackend.example/ws/mobile/senddebugmessage.php], Post Parameters [" + postParams.toString() + "]");
        }

    }

    // This method will invoke a web service to create a Stripe customer ID on a background thread
    public void createStripeCustomerId()
    {
        // Retrieve shared preferences containing location information
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Retrieve location information
        String locationId = prefs.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

        // Retrieve user information
        String emailAddress = prefs.getString("com.belvotra.BelvoTra.KEY_USER_EMAIL_ADDRESS", "");

        // Sends the stored location and email to the backend. Success is recorded locally only
        // through the flag written in the success listener below.
        Log.i("INFO", "Create Stripe Customer ID... Email [" + emailAddress + "], Location ID [" + locationId + "]");

        // Both values are required. If either preference is empty, for example with no stored
        // email, the method ends after the log line without sending anything.
        if ((! locationId.isEmpty()) && (! emailAddress.isEmpty()))
        {
            // Setup the post parameters
            Map<String, String> postParams = new HashMap<String, String>();
            // appid, locationid and email form the whole request body the backend reads.
            postParams.put("appid", AppManager.getInstance().getAppId());
            postParams.put("locationid", locationId);
            postParams.put("email", emailAddress);

            // Setup request
            Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
            {
                // Runs on the main thread after a JSON reply. The reply's error field decides
                // whether the creation is recorded.
                public void onResponse(JSONObject jsonObject)
                {
                    // Log response for debugging
                    Log.i("INFO", "Web Service Response (Create Stripe Customer ID) = [" + jsonObject.toString() + "]");

                    try
                    {
                        // getBoolean throws JSONException when the key is missing or its value is
                        // not a boolean; the catch below then leaves the flag unset. The strings
                        // true and false are also accepted.
                        boolean error = jsonObject.getBoolean("error");
                        // Only an explicit false records success. A reply with error true leaves
                        // preferences untouched, so a later call will ask again.
                        if (error == false)
                        {
                            // Writes into the same preferences file that holds the location and
                            // email read above.
                            SharedPreferences.Editor editor = AppManager.getInstance().getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit();
                            // Nothing in this class resets the flag, so once stored it stays true
                            // across launches.
                            editor.putBoolean("com.belvotra.BelvoTra.KEY_STRIPE_CUSTOMER_ID_CREATED", true);
                            // commit writes synchronously, so the flag is on disk before the
                            // listener returns.
                            editor.commit();
                        }
                    }
                    catch (JSONException exception)
                    {
                        // A reply that cannot be read as expected is logged, and the flag stays as
                        // it was.
                        Log.i("INFO", "Error Parsing JSON (Create Stripe Customer ID)... Message [" + exception.getMessage() + "]");
                    }
                }
            };
            // Network and HTTP failures are logged only. With no retry, the creation is simply not
            // recorded.
            Response.ErrorListener errorListener = new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    Log.i("INFO", "Error in Web Service Response (Create Stripe Customer ID)... Error Message [" + error.getMessage() + "]");
                }
            };

            // POST to the customer creation script with the three-field JSON body.
            JsonObjectRequest request = new JsonObjectRequest("https://www.mobilebackend.example/ws/mobile/stripecreatecustomerid.php", new JSONObject(postParams), successListener, errorListener)
            {
                // The header is built at dispatch and carries the token stored at that moment.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError
                {
                    Map<String, String> customHeaders = new HashMap<String, String>();
                    customHeaders.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                    return customHeaders;
                }
            };

            // Override default retry policy and timeout
            request.setShouldCache(false);
            // The same no-retry policy as the other requests, so a single failure ends the
            // attempt.
            request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

            // Try to get the response and pass all parameters
            getInstance().httpRequestQueue.add(request);

            // Print debug message
            Log.i("INFO", "Invoked Web Service at URL [https://www.mobilebackend.example/ws/mobile/stripecreatecustomerid.php], Post Parameters [" + postParams.toString() + "]");

        }

    }

    // This will issue a web service to report an NFC tag scan
    public void processNfcTag(String nfcId)
    {
        // Posts the tag ID with the stored app, device and location IDs. Unlike
        // createStripeCustomerId, this method does not check that these values are non-empty, so a
        // request is sent with whatever is stored.
        Log.i("INFO", "Process NFC Tag... NFC ID [" + nfcId + "]");

        // Retrieve shared preferences containing location information
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Get the stored device ID
        String deviceId = AppManager.getInstance().getAppDeviceId();

        // Retrieve location information
        String locationId = prefs.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

        // Setup the post parameters
        Map<String, String> postParams = new HashMap<String, String>();
        // appid, deviceid, locationid and nfcid are the JSON keys the backend reads.
        postParams.put("appid", AppManager.getInstance().getAppId());
        postParams.put("deviceid", deviceId);
        postParams.put("locationid", locationId);
        // The tag ID is passed through exactly as the caller gives it, with no trimming or format
        // check.
        postParams.put("nfcid", nfcId);

        // Setup request
        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>()
        {
            // The reply is only logged, so a reported scan causes no local state change.
            public void onResponse(JSONObject jsonObject)
            {
                // Log response for debugging
                Log.i("INFO", "Web Service Response (Process NFC Tag) = [" + jsonObject.toString() + "]");
            }
        };
        // Errors are logged, and the scan report is not retried.
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Process NFC Tag)... Error Message [" + error.getMessage() + "]");
            }
        };

        // POST with the four-field JSON body. The subclass adds the access-token header.
        JsonObjectRequest request = new JsonObjectRequest("https://www.mobilebackend.example/ws/mobile/processnfctag.php", new JSONObject(postParams), successListener, errorListener)
        {
            // The token is read at dispatch time, as in the other requests.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> customHeaders = new HashMap<String, String>();
                customHeaders.put("X-Beacon-Mobile-Access-Token", AppManager.getInstance().getAccessToken());
                return customHeaders;
            }
        };

        // Override default retry policy and timeout
        request.setShouldCache(false);
        // The same no-retry policy as the other requests.
        request.setRetryPolicy(new DefaultRetryPolicy(0, -1, 1.0f));

        // Try to get the response and pass all parameters
        getInstance().httpRequestQueue.add(request);

        // Print debug message
        Log.i("INFO", "Invoked Web Service at URL [https://www.mobilebackend.example/ws/mobile/processnfctag.php], Post Parameters [" + postParams.toString() + "]");

    }

    // This method returns the currently stored access token
    public String getAccessToken()
    {
        // Retrieve the access token
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Returns an empty string when no token has been stored. The request helpers send that
        // value unchanged in their header.
        String accessToken = prefs.getString("com.belvotra.BelvoTra.KEY_ACCESS_TOKEN", "");

        return accessToken;
    }

    // Method that returns the current App ID
    public String getAppId()
    {
        // The app chosen in the network app summary (KEY_APP_ID) when there is one, else the fixed value.
        String appId = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getString("com.belvotra.BelvoTra.KEY_APP_ID", "");
        // Example: with KEY_APP_ID set to 42 it returns 42. With the key missing or empty it
        // returns the fixed default, so request bodies always carry some app ID.
        return appId.isEmpty() ? "YOUR_APP_ID" : appId;
    }

    // This method returns the currently stored device ID
    public String getAppDeviceId()
    {
        // Retrieve the device ID
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Empty string when no device ID has been stored. onCreate compares the result against
        // empty to decide whether the token save can go out.
        String deviceId = prefs.getString("com.belvotra.BelvoTra.KEY_DEVICE_ID", "");

        return deviceId;
    }

    // This method returns the Stripe Publishable API Key for the Stripe Account chosen based on location
    public String getStripePublishableKey()
    {
        // Stays empty when appContent has not arrived or when no location matches the stored
        // location ID.
        String key = "";

        // Make sure the app content was received
        if (this.appContent != null)
        {
            // Retrieve shared preferences containing location information
            final SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            // Retrieve location information
            String locationId = prefs.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

            // Loop through all locations and get the stripe publishable API key
            JSONArray locations = getInstance().appContent.optJSONArray("locations");
            // The loop never breaks, so if two locations share the stored ID the later one's key
            // wins. For example, if entries 0 and 3 both match, entry 3's key is returned.
            for (int i = 0; i < locations.length(); i++)
            {
                JSONObject location = locations.optJSONObject(i);
                // IDs are compared as strings, so the stored ID must match the JSON's locationId
                // text exactly; 7 does not match 07.
                if (location.optString("locationId").equals(locationId))
                    key = location.optString("stripeApiPublishableKey");
            }
        }

        Log.i("INFO", "Get Stripe Publishable API Key [" + key + "]");

        return key;
    }

    /**
     * Picks the email of the location stored under KEY_LOCATION_ID, and if that yields nothing
     * falls back to app.supportEmailAddress. Example: a matching location with emailAddress set
     * gives that address, while a location without one gives the app-wide address. The fallback
     * step reads appContent directly, so call this only after content has loaded.
     */
    public String getSupportEmailAddress()
    {
        String email = "";

        // Make sure the app content was received
        if (this.appContent != null)
        {
            // Retrieve shared preferences containing location information
            final SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            // Retrieve location information
            String locationId = prefs.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

            // Loop through all locations and get the email address for selected location
            JSONArray locations = getInstance().appContent.optJSONArray("locations");
            // The loop does not break, so with duplicate location IDs the last match decides.
            for (int i = 0; i < locations.length(); i++)
            {
                JSONObject location = locations.optJSONObject(i);
                // A matching location with no emailAddress yields an empty string, which still
                // triggers the app-wide fallback below.
                if (location.optString("locationId").equals(locationId))
                    email = location.optString("emailAddress");
            }
        }

        // If empty, return global value by default
        if (email.isEmpty())
            email = getInstance().appContent.optJSONObject("app").optString("supportEmailAddress");

        // Print debug message
        Log.i("INFO", "Support Email Address [" + email + "]");

        return email;
    }

    /**
     * Counts distinct groupId strings across appContent's locations. For example, groups A, A and
     * B give 2. There is no null check, so appContent must hold a locations array.
     */
    public int getLocationGroupCount()
    {
        // A Set keeps one copy of each ID, which turns the loop into a distinct count.
        Set<String> locationGroupIds = new HashSet<String>();

        // Loop through all locations and add id each time to set (automatically filters duplicates)
        JSONArray locations = getInstance().appContent.optJSONArray("locations");
        for (int i = 0; i < locations.length(); i++)
        {
            JSONObject location = locations.optJSONObject(i);
            // optString returns an empty string when a location has no groupId, so all such
            // locations together add one to the count.
            String groupId = location.optString("groupId");
            locationGroupIds.add(groupId);
        }

        // Print debug message
        Log.i("INFO", "Get Location Group Count [" + locationGroupIds.size() + "]");

        return locationGroupIds.size();
    }

    // Method to convert dp points to pixels
    public int getPixelValueFromDpValue(int value)
    {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the platform's baseline density, so dp times densityDpi/160 gives pixels. For
        // example, 16 dp at 480 dpi is 16 x 3.0 = 48 px. At 240 dpi, 3 dp is 4.5, which the int
        // cast cuts to 4 rather than rounding.
        return (int) (value * (metrics.densityDpi / 160.0));
    }

    // Returns a blurred copy of the supplied image
    public Bitmap blurImage(Bitmap image)
    {
        // Create variable to hold blurred image
        Bitmap bitmap = null;

        // Verify supplied image is valid
        if (image != null)
        {
            // Make sure the RenderScript library for GPU image blurring is loaded in build.gradle app module file
            bitmap = Bitmap.createBitmap(image);
            // A new RenderScript context is created for each call and destroyed at the end. Each
            // call pays the setup cost, but no native state is kept between calls.
            RenderScript renderScript = RenderScript.create(this);
            // The input allocation wraps the source pixels and the output allocation wraps the
            // second bitmap, so the blur reads one and writes the other. The U8_4 element below
            // expects four 8-bit channels per pixel, as in ARGB_8888 bitmaps.
            Allocation inputAllocation = Allocation.createFromBitmap(renderScript, image);
            Allocation outputAllocation = Allocation.createFromBitmap(renderScript, bitmap);

            // Create blur script and set options
            ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            // 25 is the largest radius ScriptIntrinsicBlur accepts, so this is the strongest blur
            // available in one pass.
            blurScript.setRadius(25.0f);

            // Input and output and blur the image
            blurScript.setInput(inputAllocation);
            // forEach runs the blur over every pixel into the output allocation. The result stays
            // in the allocation until copyTo moves it into the bitmap.
            blurScript.forEach(outputAllocation);

            // Copy to output bitmap
            outputAllocation.copyTo(bitmap);

            // Release the native resources held by this call
            inputAllocation.destroy();
            // The allocations, the script and the context are each released explicitly. Without
            // these calls, their native memory would stay held after the method returns.
            outputAllocation.destroy();
            blurScript.destroy();
            renderScript.destroy();
        }

        // Null when image was null; otherwise the blurred bitmap.
        return bitmap;
    }

    // Method to check if preference is set to display free download credit message when launching app
    public void checkDisplayDownloadCreditPrompt(Context context)
    {
        // Retrieve shared preferences
        final SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Get whether this alert was already displayed
        boolean alertDisplayed = prefs.getBoolean("com.belvotra.BelvoTra.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);

        // Get the numeric value of credit awarded at download
        String downloadCredit = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCreditReceived");
        // Shows the alert only when the credit string parses to more than zero and the alert has
        // not been shown before. For example, 5 with the flag unset shows it, while 0 or a set
        // flag skips it. The value comes from appContent's balance object, so content must be
        // loaded.
        if ((Double.valueOf(downloadCredit) > 0.0) && (alertDisplayed == false))
        {
            // Get customer name if available
            String customerFirstName = prefs.getString("com.belvotra.BelvoTra.KEY_USER_FIRST_NAME", "");
            // With no stored first name, the title falls back to the localized CONGRATULATIONS
            // entry. With first name X, it uses the English literal Congratulations, X!
            String alertTitle = "";
            if (customerFirstName.isEmpty() == true)
                alertTitle = AppManager.getLocalizedString("com.belvotra.BelvoTra.STRING_CONGRATULATIONS");
            else
                alertTitle = "Congratulations, " + customerFirstName + "!";

            // Get name of virtual card to display credit in
            String virtualCardName = AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName");

            // Prepare alert message
            String alertMessage = "You earned a FREE " + AppManager.getInstance().getCurrencySymbol() + downloadCredit + " credit on your " + virtualCardName + " for signing up and being a valued customer!";

            // Setup the AlertDialog using builder class
            android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(context).create();
            // show below needs a context that can host a window, such as an activity. The
            // application context cannot host the dialog.
            dialog.setTitle(alertTitle);
            // Example: with symbol $, credit 5 and card name Wash Card, the message reads You
            // earned a FREE $5 credit on your Wash Card for signing up and being a valued
            // customer! The credit string is inserted as stored, so 5.00 stays 5.00.
            dialog.setMessage(alertMessage);
            // A single neutral OK button. The dialog has no other action, and dismissing it
            // changes no state.
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Just destroy the dialog
                            dialog.dismiss();
                        }
                    });

            // Show popup
            dialog.show();

            // Use shared preferences editor to write key/value pairs to device storage
            SharedPreferences.Editor editor = prefs.edit();
            // The flag is written right after show, not on dismissal, so the alert appears at most
            // once even if the user leaves without tapping OK.
            editor.putBoolean("com.belvotra.BelvoTra.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            editor.commit();

        }

    }

    // Method that returns the text string for the currency symbol corresponding to the currently supported currency
    public String getCurrencySymbol()
    {
        // Starts from the configured app.currencySymbol, which stays the result for any currency
        // code not listed below.
        String currencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

        // Backup for unsaved default values
        String currencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        // Each known code overrides the configured symbol. For example, code GBP gives £ whatever
        // currencySymbol holds, while code JPY keeps the configured symbol.
        if (currencyCode.equals("USD"))
            currencySymbol = "$";
        if (currencyCode.equals("CAD"))
            currencySymbol = "$";
        if (currencyCode.equals("AUD"))
            currencySymbol = "$";
        if (currencyCode.equals("GBP"))
            currencySymbol = "£";
        if (currencyCode.equals("EUR"))
            currencySymbol = "€";

        return currencySymbol;
    }

    // Method that returns the text string for the currency symbol corresponding to the supplied currency code
    public String getCurrencySymbol(String currencyCode)
    {
        // Backup for unsaved default values
        String currencySymbol = "";
        // Only the five listed codes map to a symbol. Any other code returns an empty string, and
        // so does a lowercase one such as usd, because equals is case-sensitive.
        if (currencyCode.equals("USD"))
            currencySymbol = "$";
        if (currencyCode.equals("CAD"))
            currencySymbol = "$";
        if (currencyCode.equals("AUD"))
            currencySymbol = "$";
        if (currencyCode.equals("GBP"))
            currencySymbol = "£";
        if (currencyCode.equals("EUR"))
            currencySymbol = "€";

        return currencySymbol;
    }

    // This method takes a date string from Twitter and formats to elapsed time of current time
    public String getTwitterDisplayDate(String dateString)
    {
        // On a parse failure the input string is returned unchanged, because dateString is
        // reassigned only after a successful parse.
        try
        {
            // Twitter dates always use English day and month names
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
            // Parses the fixed layout of weekday, month, day, time, numeric zone and year. The
            // English locale lets names like Mon and Jan parse on devices set to other languages.
            Date dateWhenTweeted = simpleDateFormat.parse(dateString);
            Date currentDate = new Date();

            // The difference in milliseconds is divided by 1000 and truncated. A timestamp in the
            // future gives a negative count, which falls into the just-now branch.
            long elapsedSeconds = (currentDate.getTime() - dateWhenTweeted.getTime()) / 1000;
            if (elapsedSeconds <= 1)
            {
                dateString = "just now";
            }
            else if (elapsedSeconds < 20)
            {
                // Covers 2 through 19 seconds; for example, 12 gives 12 seconds ago.
                dateString = elapsedSeconds + " seconds ago";
            }
            else if (elapsedSeconds < 40)
            {
                // Covers 20 to 39 seconds.
                dateString = "half a minute ago";
            }
            else if (elapsedSeconds < 60)
            {
                dateString = "less than a minute ago";
            }
            else if (elapsedSeconds <= 90)
            {
                // 60 to 90 seconds inclusive all read as one minute.
                dateString = "one minute ago";
            }
            else if (elapsedSeconds <= 3540)
            {
                // Covers 91 to 3540 seconds, and the cast truncates. For example, 1500 s is 25.0
                // minutes, and 179 s is 2.98, shown as 2 minutes ago.
                int minutes = (int)((double)elapsedSeconds / 60);
                dateString = minutes + " minutes ago";
            }
            else if (elapsedSeconds <= 5400)
            {
                // Covers 3541 to 5400 seconds, from just under an hour to an hour and a half.
                dateString = "1 hour ago";
            }
            else if (elapsedSeconds <= 86400)
            {
                // Covers 5401 to 86400 seconds, truncated to whole hours. For example, 7300 s
                // gives 2 hours ago, and exactly 86400 gives 24 hours ago.
                int hours = (int)((double)elapsedSeconds / 3600);
                dateString = hours + " hours ago";
            }
            else if (elapsedSeconds <= 129600)
            {
                // Covers 86401 to 129600 seconds, up to a day and a half.
                dateString = "1 day ago";
            }
            else if (elapsedSeconds < 604800)
            {
                // Covers 129601 to 604799 seconds. For example, 200000 s is 2.31 days, shown as 2
                // days ago.
                int days = (int)((double)elapsedSeconds / 86400);
                dateString = days + " days ago";
            }
            else if (elapsedSeconds <= 777600)
            {
                // Covers 604800 to 777600 seconds, from one week up to nine days.
                dateString = "1 week ago";
            }
            else
            {
                // Older posts show an absolute date. With no Locale argument, month names follow
                // the device's default locale, unlike the English parser above.
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("MMMM d, yyyy");
                dateString = simpleDateFormat2.format(dateWhenTweeted);
            }

        }
        catch (ParseException exception)
        {
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }

        return dateString;
    }

    // This method takes a timestamp from Instagram and formats to elapsed time
    public String getInstagramDisplayDate(String secondsSince1970)
    {
        // Returned empty if the input cannot be parsed, since the catch leaves it unset.
        String dateString = "";

        try
        {
            // The input is seconds since the epoch, scaled to the milliseconds Date expects.
            // Long.valueOf throws NumberFormatException for non-numeric text, and the broad catch
            // below absorbs it.
            Date dateWhenPosted = new Date(Long.valueOf(secondsSince1970) * 1000);
            Date currentDate = new Date();

            // Elapsed whole seconds, truncated.
            long elapsedSeconds = (currentDate.getTime() - dateWhenPosted.getTime()) / 1000;
            if (elapsedSeconds < 60)
            {
                // Under a minute; for example, 45 gives 45s.
                dateString = elapsedSeconds + "s";
            }
            else if (elapsedSeconds < 3600)
            {
                // For example, 150 s gives 2m, because the cast truncates 2.5.
                int minutes = (int)((double)elapsedSeconds / 60);
                dateString = minutes + "m";
            }
            else if (elapsedSeconds < 86400)
            {
                // For example, 7200 s gives 2h, and 10799 s still gives 2h.
                int hours = (int)((double)elapsedSeconds / 3600);
                dateString = hours + "h";
            }
            else if (elapsedSeconds < 604800)
            {
                // For example, 200000 s gives 2d.
                int days = (int)((double)elapsedSeconds / 86400);
                dateString = days + "d";
            }
            else
            {
                // A week or more; for example, 1300000 s is 2.15 weeks, shown as 2w. Unlike the
                // other date method, no absolute date is used however old the post.
                int weeks = (int)((double)elapsedSeconds / 604800);
                dateString = weeks + "w";
            }

        }
        catch (Exception exception)
        {
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }

        return dateString;
    }

    // Return the font file name for the supplied font name
    public String getFontFileName(String fontName)
    {
        // Rebuilt on every call: a small fixed table from style font names to asset file names
        // under fonts/.
        HashMap<String, String> fontsMap = new HashMap<String, String>();

        fontsMap.put("OpenSansBold", "OpenSans-Bold.ttf");
        fontsMap.put("OpenSansBoldItalic", "OpenSans-BoldItalic.ttf");
        fontsMap.put("OpenSansExtraBold", "OpenSans-ExtraBold.ttf");
        fontsMap.put("OpenSansExtraBoldItalic", "OpenSans-ExtraBoldItalic.ttf");
        fontsMap.put("OpenSansItalic", "OpenSans-Italic.ttf");
        fontsMap.put("OpenSansLight", "OpenSans-Light.ttf");
        fontsMap.put("OpenSansLightItalic", "OpenSans-LightItalic.ttf");
        fontsMap.put("OpenSansRegular", "OpenSans-Regular.ttf");
        fontsMap.put("OpenSansSemibold", "OpenSans-Semibold.ttf");
        fontsMap.put("OpenSansSemiboldItalic", "OpenSans-SemiboldItalic.ttf");
        fontsMap.put("RussoOne", "RussoOne.ttf");
        fontsMap.put("BaiJamjuree-Bold", "BaiJamjuree-Bold.ttf");
        // This entry ends in .otf while the rest end in .ttf, so callers must use the returned
        // name as is rather than adding an extension.
        fontsMap.put("RingsideCompressed-Ultra", "RingsideCompressed-Ultra.otf");

        // The lookup is case-sensitive. An unknown name such as opensansbold returns null, which
        // the configure methods below check before loading a typeface.
        String fontFileName = fontsMap.get(fontName);

        // Print debug message
        Log.i("INFO", "Got Font File Name [" + fontFileName + "] for Font Family [" + fontName + "]");

        return fontFileName;
    }

    // Method that applies the navigation bar appearance for the current app intro
    public void configureNavigationBarAppearance(Context context, RelativeLayout navigationTitleLayout, TextView navigationTitleView, ImageView navigationArrowView)
    {
        // Determine if title color was swapped
        String navigationBarTitleColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarTitleColor");
        // Applies the title color only when the style value contains rgb, for example
        // rgb(20,40,60). Other values, such as a hex string, leave the view's current color.
        if ((! navigationBarTitleColor.isEmpty()) && (navigationBarTitleColor.indexOf("rgb") >= 0))
        {
            // Set color according to what was specified
            navigationTitleView.setTextColor(AppManager.getInstance().getColorWithRGB(navigationBarTitleColor));
        }

        // Determine if navigation bar font was specified
        String navigationBarFont = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarFont");
        // The font name comes from the styles object. A name missing from getFontFileName's table
        // is skipped, and the view keeps its font.
        if (! navigationBarFont.isEmpty())
        {
            // Determine which asset filename corresponds to the font specified
            String fontFileName = AppManager.getInstance().getFontFileName(navigationBarFont);

            // Check if a file name was found to corresponding font specified
            if (fontFileName != null)
            {
                // Apply custom font to all navigation bar title fonts
                navigationTitleView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName));
            }
        }

        // Determine if clear navigation bar was specified
        String navigationBarBackgroundClear = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarBackgroundClear");
        // Only Y makes the title bar fully transparent, through alpha 0. Any other value leaves
        // its background untouched.
        if ((! navigationBarBackgroundClear.isEmpty()) && (navigationBarBackgroundClear.equals("Y")))
        {
            // Apply clear as background color
            navigationTitleLayout.setBackgroundColor(Color.argb(0, 255, 255, 255));
        }

        // Optional arrow view may or may not get passed depending on fragment calling this method
        if (navigationArrowView != null)
        {
            // Determine if navigation bar arrow color was specified
            String navigationBarArrowColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("navigationBarArrowColor");
            // The arrow tint uses the same rgb check as the title color and is applied as a color
            // filter on the image.
            if ((! navigationBarArrowColor.isEmpty()) && (navigationBarArrowColor.indexOf("rgb") >= 0))
            {
                // Set color according to what was specified
                navigationArrowView.setColorFilter(AppManager.getInstance().getColorWithRGB(navigationBarArrowColor));
            }
        }
    }

    // Method that applies the action button font for the current app intro
    public void configureActionButtonFont(Context context, Button actionButton)
    {
        // Determine if action button font was specified
        String actionButtonFont = AppManager.getInstance().appContent.optJSONObject("styles").optString("actionButtonFont");
        // An empty style value or an unknown font name leaves the button's typeface as it is. Each
        // call loads the typeface from assets again.
        if (! actionButtonFont.isEmpty())
        {
            // Determine which asset filename corresponds to the font specified
            String fontFileName = AppManager.getInstance().getFontFileName(actionButtonFont);

            // Check if a file name was found to corresponding font specified
            if (fontFileName != null)
            {
                // Apply custom font to the action button
                actionButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName));
            }
        }
    }

    // Method that applies the header font for the current app intro
    public void configureHeaderFont(Context context, TextView headerTextView)
    {
        // Determine if header font was specified
        String headerFont = AppManager.getInstance().appContent.optJSONObject("styles").optString("headerFont");
        // Same rule as for the action button: only a known, non-empty font name changes the header
        // typeface.
        if (! headerFont.isEmpty())
        {
            // Determine which asset filename corresponds to the font specified
            String fontFileName = AppManager.getInstance().getFontFileName(headerFont);

            // Check if a file name was found to corresponding font specified
            if (fontFileName != null)
            {
                // Apply custom font to header text view
                headerTextView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName));
            }
        }
    }

    // Method that applies the back button image for the current app intro
    public void configureBackButtonImage(Context context, ImageView backButtonImageView)
    {
        // Determine if left arrow image url was specified
        String leftArrowImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("leftArrowImageUrl");
        // Only values containing http are loaded. Picasso fetches the image asynchronously and
        // sets it when it arrives, so the view keeps its current image until then.
        if ((! leftArrowImageUrl.isEmpty()) && (leftArrowImageUrl.indexOf("http") >= 0))
        {
            // Apply this image to left navigation bar arrow
            Picasso.with(context).load(leftArrowImageUrl).into(backButtonImageView);
        }
    }

    // Method that returns a Color object from an RGB string
    public int getColorWithRGB(String rgbString)
    {
        // Expects text in the form rgb(12,34,56).
        Log.i("INFO", "Get Color from RGB [" + rgbString + "]");

        // Removing rgb( and ) leaves 12,34,56, which is then split on commas into three parts.
        String rgbString2 = rgbString.replace("rgb(", "");
        rgbString2 = rgbString2.replace(")", "");
        String[] colorComponents = rgbString2.split(",");

        // Each part is parsed exactly as written. Integer.parseInt throws NumberFormatException
        // for any part that is not a plain integer, and fewer than three parts throw
        // ArrayIndexOutOfBoundsException.
        int red = Integer.parseInt(colorComponents[0]);
        int green = Integer.parseInt(colorComponents[1]);
        int blue = Integer.parseInt(colorComponents[2]);

        // Color.rgb packs the three channels with full alpha, so 12,34,56 gives an opaque color.
        return Color.rgb(red, green, blue);
    }

    // This helper method print the provided JSON object in a more formatted way (indented etc.)
    public void printFormattedJsonObject(JSONObject object)
    {
        // The compact text is kept as the fallback in case indenting fails.
        String beautified = object.toString();

        try
        {
            // Indents nested values by four spaces per level. The loop below then logs
            // 4000-character slices, so 9500 characters are logged as 4000, 4000 and 1500.
            beautified = object.toString(4);
        }
        catch (JSONException exception)
        {
            // Nothing to do here
        }

        // Android logs are limited to 4000 characters when printing on log cat window
        while (beautified.length() > 4000)
        {
            // Get the first chunk of 4000 characters only
            String chunk = beautified.substring(0, 4000);

            // Print that chunk
            Log.i("INFO", chunk);

            // Strip printed chunk from the string to continue
            beautified = beautified.substring(4000);
        }

        // Print the remaining chunk before returning (if there is anything left)
        if (beautified.length() > 0)
            Log.i("INFO", beautified);

    }

    // This helper method print the provided JSON array in a more formatted way (indented etc.)
    public void printFormattedJsonArray(JSONArray array)
    {
        // The compact text is kept as the fallback in case indenting fails.
        String beautified = array.toString();

        try
        {
            // Indents by four spaces per level, then logs in 4000-character slices exactly as the
            // object version does.
            beautified = array.toString(4);
        }
        catch (JSONException exception)
        {
            // Nothing to do here
        }

        // Android logs are limited to 4000 characters when printing on log cat window
        while (beautified.length() > 4000)
        {
            // Get the first chunk of 4000 characters only
            String chunk = beautified.substring(0, 4000);

            // Print that chunk
            Log.i("INFO", chunk);

            // Strip printed chunk from the string to continue
            beautified = beautified.substring(4000);
        }

        // Print the remaining chunk before returning (if there is anything left)
        if (beautified.length() > 0)
            Log.i("INFO", beautified);
    }

    // This method returns the smallest amount that can be charged with the current payment processor
    public double getMinimumChargeAmount()
    {
        // Stays 0.0 for any processor not checked below.
        double minimum = 0.0;

        // Constants.PAYMENT_PROCESSOR is read on each call. STRIPE gives 0.50, and each of the two
        // other listed processors gives 0.10.
        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.STRIPE)
            minimum = 0.50;

        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.REALEX)
            minimum = 0.10;

        if (Constants.PAYMENT_PROCESSOR == Constants.PaymentProcessor.MONERIS)
            minimum = 0.10;

        return minimum;
    }

    // This method returns the display name of the current favorite car wash location
    public String getFavoriteLocationName()
    {
        // Empty when content is missing or no location matches.
        String locationName = "";

        // Retrieve current favorite location id
        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Make sure the app content was received
        if (this.appContent != null)
        {
            // Retrieve location information
            String favoriteLocationId = prefs.getString("com.belvotra.BelvoTra.KEY_LOCATION_ID", "");

            // Loop through all locations and get name of selected location
            JSONArray locations = getInstance().appContent.optJSONArray("locations");
            // Returns at the first match, so with duplicate IDs the earliest location's name wins.
            // The key and email lookups, by contrast, keep the last match.
            for (int i = 0; i < locations.length(); i++)
            {
                JSONObject locationObject = locations.optJSONObject(i);
                // String comparison against the stored KEY_LOCATION_ID.
                if (locationObject.optString("locationId").equals(favoriteLocationId))
                {
                    locationName = locationObject.optString("locationName");
                    return locationName;
                }
            }
        }

        return locationName;
    }

    // This helper method takes a string and decodes it into a collection of MenuItemOptionValue objects
    public ArrayList<MenuItemOptionValue> deserializeMenuItemOptionValues(String deserialized)
    {
        // Initialize array to hold resulting objects
        ArrayList<MenuItemOptionValue> menuItemOptionValues = new ArrayList<MenuItemOptionValue>();

        // Split the original string chunk into array of other chunks corresponding to option values (if more than one)
        String[] valuesChunks = null;
        // Values are joined with <VALUES>, and each value's fields with <PARAMS>, which is the
        // format serializeMenuItemOptionValues writes. split takes a regex, but these markers
        // contain no special characters, so they match literally.
        if (deserialized.contains("<VALUES>"))
            valuesChunks = deserialized.split("<VALUES>");
        else
            valuesChunks = new String[] {deserialized};

        // Iterate through all arrays of parameters corresponding to option values and decode each one
        for (String valuesChunk : valuesChunks)
        {
            // Extract parameters from the value string chunk
            String[] paramChunks = valuesChunk.split("<PARAMS>");
            // Each field starts empty and is filled by the first chunk carrying its prefix. Later
            // repeats of the same prefix are ignored.
            String categoryIdParam = "";
            String itemIdParam = "";
            String optionIdParam = "";
            String valueIdParam = "";
            String titleParam = "";
            String priceParam = "";
            for (String paramChunk : paramChunks)
            {
                // Add only parameter corresponding to the category id
                if ((paramChunk.startsWith("categoryId:")) && (categoryIdParam.isEmpty()))
                    categoryIdParam = paramChunk.replace("categoryId:", "");

                // Add only parameter corresponding to the item id
                if ((paramChunk.startsWith("itemId:")) && (itemIdParam.isEmpty()))
                    itemIdParam = paramChunk.replace("itemId:", "");

                // Add only parameter corresponding to the option id
                if ((paramChunk.startsWith("optionId:")) && (optionIdParam.isEmpty()))
                    optionIdParam = paramChunk.replace("optionId:", "");

                // Add only parameter corresponding to the value id
                if ((paramChunk.startsWith("valueId:")) && (valueIdParam.isEmpty()))
                    valueIdParam = paramChunk.replace("valueId:", "");

                // Add only parameter corresponding to the value title (name)
                if ((paramChunk.startsWith("title:")) && (titleParam.isEmpty()))
                    titleParam = paramChunk.replace("title:", "");

                // Add only parameter corresponding to the price
                if ((paramChunk.startsWith("price:")) && (priceParam.isEmpty()))
                    priceParam = paramChunk.replace("price:", "");

            }

            // Check if we have a valid item to reconstruct
            if ((! categoryIdParam.isEmpty()) && (! itemIdParam.isEmpty()) && (! optionIdParam.isEmpty()) && (! valueIdParam.isEmpty()) && (! titleParam.isEmpty()) && (! priceParam.isEmpty()))
            {
                // Extract each of the supplied parameter and set them on the option value object
                MenuItemOptionValue menuItemOptionValue = new MenuItemOptionValue(categoryIdParam, itemIdParam, optionIdParam, valueIdParam, titleParam, priceParam);

                // Now that the object is reconstructed, add it to the result array list
                menuItemOptionValues.add(menuItemOptionValue);
            }
        }

        // A chunk missing any of the six fields is dropped. An empty input yields an empty list,
        // since its one empty chunk has no fields.
        return menuItemOptionValues;
    }

    // This helper method output the supplied MenuItemOptionValue objects as string for serialization for local storage
    public String serializeMenuItemOptionValues(ArrayList<MenuItemOptionValue> items)
    {
        // First we construct the various elements as an array of strings and later join them
        ArrayList<String> elementChunks = new ArrayList<>();

        // Iterate through all objects and get relevant attributes for serialization
        for (MenuItemOptionValue item : items)
        {
            // Field values must not contain <PARAMS> or <VALUES>, because the reader splits on
            // those markers. An empty list joins to an empty string, which deserializes back to an
            // empty list.
            String menuItemOptionValueElement = "categoryId:" + item.getCategoryId() + "<PARAMS>" + "itemId:" + item.getItemId() + "<PARAMS>" + "optionId:" + item.getOptionId() + "<PARAMS>" + "valueId:" + item.getValueId() + "<PARAMS>" + "title:" + item.getTitle() + "<PARAMS>" + "price:" + item.getPrice();

            // Now that the option value is serialized, add it to the array
            elementChunks.add(menuItemOptionValueElement);
        }

        // Join them using a custom separator
        String menuItemOptionValuesString = TextUtils.join("<VALUES>", elementChunks);

        // Return string representing the menu item option values
        return menuItemOptionValuesString;
    }

    // This helper method takes a string and decodes it into a collection of CarWashExtraItem objects
    public ArrayList<CarWashExtraItem> deserializeCarWashExtras(String deserialized)
    {
        // Initialize array to hold resulting objects
        ArrayList<CarWashExtraItem> carWashExtras = new ArrayList<CarWashExtraItem>();

        // Split the original string chunk into array of other chunks corresponding to extras (if more than one)
        String[] extrasChunks = null;
        // Same <VALUES> and <PARAMS> format as the option values, here written by
        // serializeCarWashExtras.
        if (deserialized.contains("<VALUES>"))
            extrasChunks = deserialized.split("<VALUES>");
        else
            extrasChunks = new String[] {deserialized};

        // Iterate through all arrays of parameters corresponding to extras and decode each one
        for (String valuesChunk : extrasChunks)
        {
            // Extract parameters from the extra chunk
            String[] paramChunks = valuesChunk.split("<PARAMS>");
            // Eleven fields, each taken from the first chunk that starts with its prefix.
            String extraIdParam = "";
            String extraNameParam = "";
            String extraDescriptionParam = "";
            String priceParam = "";
            String textColorParam = "";
            String gradientTopColorParam = "";
            String gradientBottomColorParam = "";
            String downgradeParam = "";
            String tagIdsParam = "";
            String applySalesTaxParam = "";
            String salesTaxAmountParam = "";
            for (String paramChunk : paramChunks)
            {
                // Add only parameter corresponding to the extra id
                if ((paramChunk.startsWith("extraId:")) && (extraIdParam.isEmpty()))
                    extraIdParam = paramChunk.replace("extraId:", "");

                // Add only parameter corresponding to the extra name
                if ((paramChunk.startsWith("extraName:")) && (extraNameParam.isEmpty()))
                    extraNameParam = paramChunk.replace("extraName:", "");

                // Add only parameter corresponding to the extra description
                if ((paramChunk.startsWith("extraDescription:")) && (extraDescriptionParam.isEmpty()))
                    extraDescriptionParam = paramChunk.replace("extraDescription:", "");

                // Add only parameter corresponding to the price
                if ((paramChunk.startsWith("price:")) && (priceParam.isEmpty()))
                    priceParam = paramChunk.replace("price:", "");

                // Add only parameter corresponding to the text color of an extra
                if ((paramChunk.startsWith("textColor:")) && (textColorParam.isEmpty()))
                    textColorParam = paramChunk.replace("textColor:", "");

                // Add only parameter corresponding to the top gradient color of an extra
                if ((paramChunk.startsWith("gradientTopColor:")) && (gradientTopColorParam.isEmpty()))
                    gradientTopColorParam = paramChunk.replace("gradientTopColor:", "");

                // Add only parameter corresponding to the bottom gradient color of an extra
                if ((paramChunk.startsWith("gradientBottomColor:")) && (gradientBottomColorParam.isEmpty()))
                    gradientBottomColorParam = paramChunk.replace("gradientBottomColor:", "");

                // Add only parameter corresponding to the downgrade type of an extra
                if ((paramChunk.startsWith("downgrade:")) && (downgradeParam.isEmpty()))
                    downgradeParam = paramChunk.replace("downgrade:", "");

                // Add only parameter corresponding to the tag ids of an extra
                if ((paramChunk.startsWith("tagIds:")) && (tagIdsParam.isEmpty()))
                    tagIdsParam = paramChunk.replace("tagIds:", "");

                // Add only parameter corresponding to the apply sales tax of an extra
                if ((paramChunk.startsWith("applySalesTax:")) && (applySalesTaxParam.isEmpty()))
                    applySalesTaxParam = paramChunk.replace("applySalesTax:", "");

                // Add only parameter corresponding to the sales tax amount of an extra
                if ((paramChunk.startsWith("salesTaxAmount:")) && (salesTaxAmountParam.isEmpty()))
                    salesTaxAmountParam = paramChunk.replace("salesTaxAmount:", "");

            }

            // Check if we have a valid item to reconstruct
            if ((! extraIdParam.isEmpty()) && (! extraNameParam.isEmpty()) && (! priceParam.isEmpty()) && (! textColorParam.isEmpty()) && (! gradientTopColorParam.isEmpty()) && (! gradientBottomColorParam.isEmpty()) && (! downgradeParam.isEmpty()) && (! applySalesTaxParam.isEmpty()) && (! salesTaxAmountParam.isEmpty()))
            {
                // Extract each of the supplied parameter and set them on the extra object
                CarWashExtraItem carWashExtra = new CarWashExtraItem(extraIdParam, extraNameParam, extraDescriptionParam, priceParam, textColorParam, gradientTopColorParam, gradientBottomColorParam, downgradeParam, tagIdsParam, applySalesTaxParam, salesTaxAmountParam);

                // Now that the object is reconstructed, add it to the result array list
                carWashExtras.add(carWashExtra);
            }

        }

        // extraDescription and tagIds may be empty; the other nine fields must all be non-empty or
        // the extra is dropped. An empty input yields an empty list.
        return carWashExtras;
    }

    // This helper method output the supplied CarWashExtraItem objects as string for serialization for local storage
    public String serializeCarWashExtras(ArrayList<CarWashExtraItem> items)
    {
        // First we construct the various elements as an array of strings and later join them
        ArrayList<String> elementChunks = new ArrayList<String>();

        // Iterate through all objects and get relevant attributes for serialization
        for (CarWashExtraItem item : items)
        {
            // Writes all eleven fields in a fixed order. Values must not contain <PARAMS> or
            // <VALUES>, since deserializeCarWashExtras splits on them.
            String carWashExtraElement = "extraId:" + item.getExtraId() + "<PARAMS>" + "extraName:" + item.getExtraName() + "<PARAMS>" + "extraDescription:" + item.getExtraDescription() + "<PARAMS>" + "price:" + item.getPrice() + "<PARAMS>" + "textColor:" + item.getTextColor() + "<PARAMS>" + "gradientTopColor:" + item.getGradientTopColor() + "<PARAMS>" + "gradientBottomColor:" + item.getGradientBottomColor() + "<PARAMS>" + "downgrade:" + item.getDowngrade() + "<PARAMS>" + "tagIds:" + item.getTagIds() + "<PARAMS>" + "applySalesTax:" + item.getApplySalesTax() + "<PARAMS>" + "salesTaxAmount:" + item.getSalesTaxAmount();

            // Now that the extra is serialized, add it to the array
            elementChunks.add(carWashExtraElement);
        }

        // Join them using a custom separator
        String carWashExtrasString = TextUtils.join("<VALUES>", elementChunks);

        // Return string representing the selected car wash extras
        return carWashExtrasString;
    }

    // Returns the localized version of the string identified by its key
    public static String getLocalizedString(String key)
    {
        // The language comes from appContent's app.languageCode once content has loaded, and is en
        // before that.
        String languageCode;

        // Example: languageCode it with key STRING_YES returns Si. A code with no entry, such as
        // fr, returns null, because only en and it are stored.
        if (AppManager.getInstance().appContent != null)
            languageCode = AppManager.getInstance().appContent.optJSONObject("app").optString("languageCode");
        else
            languageCode = "en";

        // Get map corresponding to the localized strings for the supplied key
        Map<String, String> translations = localizedStrings.get(key);

        // Return the string for the selected language
        return translations.get(languageCode);
    }

    // This method invokes text to Speech
    public void speakText(String textToSpeak)
    {
        Log.i("INFO", "Speak Text [" + textToSpeak + "]");

        // QUEUE_ADD appends the text after anything still being spoken instead of cutting it off.
        // Before the engine is ready, the text is dropped rather than queued.
        if (textToSpeechReady == true)
            textToSpeech.speak(textToSpeak, TextToSpeech.QUEUE_ADD, null);

    }

    // This method checks if an image bitmap has already been cached (if it's a url)
    public boolean bitmapCacheContainsImage(String urlString)
    {
        // Non-http strings, including empty ones, report false without touching the cache.
        boolean itContains = false;

        // Check if this is a url (just in case it's a hard coded image)
        if ((! urlString.isEmpty()) && (urlString.indexOf("http") >= 0))
        {
            // Check if this url is currently in the cache already
            Bitmap bitmap = AppManager.getInstance().bitmapCache.get(urlString);
            // ConcurrentHashMap never stores null values, so a non-null result means a finished
            // download is cached.
            if (bitmap != null)
                itContains = true;
        }

        Log.i("INFO", "Bitmap Cache Contains [" + urlString + "] ... [" + itContains + "]");

        return itContains;
    }

    // This method preloads images used in the app (so they don't take so long when they are first accessed)
    public void preloadImages()
    {
        Log.i("INFO", "Preload Images...");

        // Get all the urls of images that could be used in the app
        String puzzleGameBackgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameBackgroundImageUrl");
        // All eight URLs come from appContent's styles. A missing key gives an empty string, and
        // the checks below skip it.
        String puzzleGameTitleImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGameTitleImageUrl");
        String puzzleGamePiece1RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece1RetinaImageUrl");
        String puzzleGamePiece2RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece2RetinaImageUrl");
        String puzzleGamePiece3RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece3RetinaImageUrl");
        String puzzleGamePiece4RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece4RetinaImageUrl");
        String puzzleGamePiece5RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece5RetinaImageUrl");
        String puzzleGamePiece6RetinaImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("puzzleGamePiece6RetinaImageUrl");

        // Check if any of these is an url and it's not in the cache already to download and add it
        if ((! puzzleGameBackgroundImageUrl.isEmpty()) && (puzzleGameBackgroundImageUrl.indexOf("http") >= 0) && (AppManager.getInstance().bitmapCache.get(puzzleGameBackgroundImageUrl) == null))
        {
            // Enqueue an asynchronous task to download the bitmap on a background thread
            DownloadBitmapTask task = new DownloadBitmapTask();
            // An AsyncTask instance can run only once, so each URL gets its own task. execute
            // returns at once, and the bitmap reaches the cache later in onPostExecute.
            task.execute(puzzleGameBackgroundImageUrl);
        }
        // Every URL gets the same test: non-empty, contains http, and not yet in the cache.
        if ((! puzzleGameTitleImageUrl.isEmpty()) && (puzzleGameTitleImageUrl.indexOf("http") >= 0) && (AppManager.getInstance().bitmapCache.get(puzzleGameTitleImageUrl) == null))
        {
            // Enqueue an asynchronous task to download the bitmap on a background thread
            DownloadBitmapTask task = new DownloadBitmapTask();
            task.execute(puzzleGameTitleImageUrl);
        }
        if ((! puzzleGamePiece1RetinaImageUrl.isEmpty()) && (puzzleGamePiece1RetinaImageUrl.indexOf("http") >= 0) && (AppManager.getInstance().bitmapCache.get(puzzleGamePiece1RetinaImageUrl) == null))
        {
            // Enqueue an asynchronous task to download the bitmap on a background thread
            DownloadBitmapTask task = new DownloadBitmapTask();
            task.execute(puzzleGamePiece1RetinaImageUrl);
        }
        if ((! puzzleGamePiece2RetinaImageUrl.isEmpty()) && (puzzleGamePiece2RetinaImageUrl.indexOf("http") >= 0) && (AppManager.getInstance().bitmapCache.get(puzzleGamePiece2RetinaImageUrl) == null))
        {
            // Enqueue an asynchronous task to download the bitmap on a background thread
            DownloadBitmapTask task = new DownloadBitmapTask();
            task.execute(puzzleGamePiece2RetinaImageUrl);
        }
        if ((! puzzleGamePiece3RetinaImageUrl.isEmpty()) && (puzzleGamePiece3RetinaImageUrl.indexOf("http") >= 0) && (AppManager.getInstance().bitmapCache.get(puzzleGamePiece3RetinaImageUrl) == null))
        {
            // Enqueue an asynchronous task to download the bitmap on a background thread
            DownloadBitmapTask task = new DownloadBitmapTask();
            task.execute(puzzleGamePiece3RetinaImageUrl);
        }
        if ((! puzzleGamePiece4RetinaImageUrl.isEmpty()) && (puzzleGamePiece4RetinaImageUrl.indexOf("http") >= 0) && (AppManager.getInstance().bitmapCache.get(puzzleGamePiece4RetinaImageUrl) == null))
        {
            // Enqueue an asynchronous task to download the bitmap on a background thread
            DownloadBitmapTask task = new DownloadBitmapTask();
            task.execute(puzzleGamePiece4RetinaImageUrl);
        }
        if ((! puzzleGamePiece5RetinaImageUrl.isEmpty()) && (puzzleGamePiece5RetinaImageUrl.indexOf("http") >= 0) && (AppManager.getInstance().bitmapCache.get(puzzleGamePiece5RetinaImageUrl) == null))
        {
            // Enqueue an asynchronous task to download the bitmap on a background thread
            DownloadBitmapTask task = new DownloadBitmapTask();
            task.execute(puzzleGamePiece5RetinaImageUrl);
        }
        if ((! puzzleGamePiece6RetinaImageUrl.isEmpty()) && (puzzleGamePiece6RetinaImageUrl.indexOf("http") >= 0) && (AppManager.getInstance().bitmapCache.get(puzzleGamePiece6RetinaImageUrl) == null))
        {
            // Enqueue an asynchronous task to download the bitmap on a background thread
            DownloadBitmapTask task = new DownloadBitmapTask();
            task.execute(puzzleGamePiece6RetinaImageUrl);
        }
    }

    // Asynchronous task that will be enqueued by preloadImages() entry point
    private class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap>
    {
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask makes the background write
         * visible to the main-thread callback.
         */
        private String imageUrl;

        /**
         * Runs on a background thread, so the blocking network read below does not stall the UI.
         */
        @Override
        protected Bitmap doInBackground(String... args)
        {
            // Only the first url is used
            imageUrl = args[0];

            // Bitmap to return
            Bitmap bitmap = null;

            // Download bitmap from url (synchronous code)
            // decodeStream returns null for data that is not an image. Any network or URL
            // error is caught and also gives null. The stream is closed either way.
            try (InputStream inputStream = new URL(imageUrl).openStream())
            {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
            catch (Exception exception)
            {
                Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
            }

            // Return bitmap to next method (on post execute)
            return bitmap;
        }

        /**
         * Runs on the main thread after doInBackground. The null check below is required because
         * ConcurrentHashMap rejects null values; the log names the URL even when the download
         * failed.
         */
        protected void onPostExecute(Bitmap result)
        {
            Log.i("INFO", "Saving Bitmap to Cache from URL [" + imageUrl + "]");

            // Save the bitmap into application singleton cache
            if (result != null)
                AppManager.getInstance().bitmapCache.put(imageUrl, result);
        }

    }

    // Push notification opened handler
    class PushNotificationOpenedHandler implements OneSignal.OSNotificationOpenedHandler
    {

        /**
         * Called by the push SDK when the user taps a notification. It only logs and raises the
         * flag; it opens no screen itself.
         */
        @Override
        public void notificationOpened(OSNotificationOpenedResult notificationOpenedResult)
        {
            // Log response for debugging
            String rawPayload = notificationOpenedResult.getNotification().getBody();
            // The notification's toString is logged alongside the body to show the full payload.
            String payload = notificationOpenedResult.getNotification().toString();
            Log.i("INFO", "Opened OneSignal Push Notification... Payload Body [" + rawPayload + "], Raw Payload [" + payload + "]");

            // Flag that a push notification was opened
            AppManager.getInstance().openedPushNotification = true;

        }

    }

    // Push notification received handler
    class PushNotificationReceivedHandler implements OneSignal.OSRemoteNotificationReceivedHandler
    {

        /**
         * A non-static inner class, so sendBroadcast below goes through the enclosing AppManager.
         */
        @Override
        public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent)
        {
            // Log response for debugging
            OSNotification notification = notificationReceivedEvent.getNotification();
            String notificationRaw = notification.toString();
            String notificationBody = notification.getBody();
            Log.i("INFO", "Received OneSignal Push Notification... Raw [" + notificationRaw + "], Payload Body [" + notificationBody + "]");

            // Broadcast to others that we received a push notification
            Intent intent = new Intent();
            // An intent with only an action and no extras. Receivers learn that a notification
            // arrived, but not its content.
            intent.setAction("com.belvotra.BelvoTra.PUSH_NOTIFICATION_RECEIVED");
            // Sent as an ordinary broadcast from the application.
            sendBroadcast(intent);

        }

    }

    // Lifecycle callbacks object to help debug short lived activities
    private static final class AppManagerActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
    {
        /**
         * Each callback only logs the activity's class name and changes no state, so the
         * registration in onCreate affects logging only.
         */
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            Log.i("INFO", "App Manager Lifecycle... Activity Created [" + activity.getLocalClassName() + "]");
        }

        public void onActivityDestroyed(Activity activity)
        {
            Log.i("INFO", "App Manager Lifecycle... Activity Destroyed [" + activity.getLocalClassName() + "]");
        }

        public void onActivityPaused(Activity activity)
        {
            Log.i("INFO", "App Manager Lifecycle... Activity Paused [" + activity.getLocalClassName() + "]");
        }

        public void onActivityResumed(Activity activity)
        {
            Log.i("INFO", "App Manager Lifecycle... Activity Resumed [" + activity.getLocalClassName() + "]");
        }

        /**
         * Logged when the platform asks the activity to save its state.
         */
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
            Log.i("INFO", "App Manager Lifecycle... Activity Save Instance State [" + activity.getLocalClassName() + "]");
        }

        public void onActivityStarted(Activity activity)
        {
            Log.i("INFO", "App Manager Lifecycle... Activity Started [" + activity.getLocalClassName() + "]");
        }

        public void onActivityStopped(Activity activity)
        {
            Log.i("INFO", "App Manager Lifecycle... Activity Stopped [" + activity.getLocalClassName() + "]");
        }

    }

}
