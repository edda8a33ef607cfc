package com.belvotra.BelvoTra.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.github.lzyzsd.circleprogress.Utils;
import com.belvotra.BelvoTra.R;
import com.belvotra.BelvoTra.utilities.AppManager;
import com.belvotra.BelvoTra.utilities.Constants;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class LoadingActivity extends BaseActivity
{
    int loadingPercentComplete;
    DonutProgress donutProgressMeter;

    boolean loadingNetworkAppContent = false;
    boolean loadingAppContent = false;
    boolean loadingMenuItems = false;

    BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Always Call Super Method FIRST!
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_loading );

        Log.i( "INFO", "Inside LoadingActivity onCreate..." );

        this.loadingPercentComplete = 0;

        this.donutProgressMeter = ( DonutProgress ) findViewById( R.id.donut_progress_loading );
        this.donutProgressMeter.setProgress( this.loadingPercentComplete );
        this.donutProgressMeter.setFinishedStrokeColor( Constants.LOADING_PROGRESS_COLOR );
        this.donutProgressMeter.setUnfinishedStrokeColor( Color.rgb( 100, 100, 100 ) );
        this.donutProgressMeter.setFinishedStrokeWidth( Utils.dp2px( this.donutProgressMeter.getResources(), 8 ) );
        this.donutProgressMeter.setUnfinishedStrokeWidth( Utils.dp2px( this.donutProgressMeter.getResources(), 8 ) );
        this.donutProgressMeter.setTextColor( Color.rgb( 135, 135, 135 ) );

        // Check For NFC Support & State Validity...
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter( this );
        if ( ( nfcAdapter != null ) && ( nfcAdapter.isEnabled() ) )
        {
            Log.i( "INFO", "----------------------" );
            Log.i( "INFO", "NFC Is Enabled!" );
            Log.i( "INFO", "----------------------" );
        }
        else
        {
            Log.i( "INFO", "----------------------" );
            Log.i( "INFO", "NFC Is NOT Enabled!" );
            Log.i( "INFO", "----------------------" );
        }

        TextView poweredByTextView = ( TextView ) findViewById( R.id.text_poweredby );
        ImageView beaconLogoImageView = ( ImageView ) findViewById( R.id.img_beaconmobilelogo );
        poweredByTextView.setVisibility( View.VISIBLE );
        beaconLogoImageView.setVisibility( View.VISIBLE );
        poweredByTextView.setAlpha( 0.2f );
        beaconLogoImageView.setAlpha( 0.2f );
    }

    @Override
    protected void onStart()
    {
        // Always Call Super Method FIRST!
        super.onStart();

        Log.i( "INFO", "Inside LoadingActivity onStart..." );

        // Setup BroadcastReceivers Required For This Activity...
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction( "com.belvotra.BelvoTra.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED" );
        intentFilter.addAction( "com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED" );
        intentFilter.addAction( "com.belvotra.BelvoTra.WEB_SERVICE_MENU_ITEMS_RECEIVED" );

        broadcastReceiver = new LoadingActivityReceiver( this );
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
        {
            registerReceiver( this.broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED );
        }
        else
        {
            registerReceiver( this.broadcastReceiver, intentFilter );
        }

        if ( ( this.loadingAppContent == false ) && ( this.loadingMenuItems == false ) )
        {
            // Fill In Loading Content (Progress & Completion Boolean Markers)...
            this.loadingAppContent = true;
            this.loadingMenuItems = true;

            // Call Method To Start App Loading...
            applicationDidBecomeActive( "com.belvotra.BelvoTra.SOURCE_LOADING" );
        }
    }

    @Override
    protected void onResume()
    {
        // Always Call Super Method FIRST!
        super.onResume();

        Log.i( "INFO", "Inside LoadingActivity onResume..." );

        Intent nfcIntent = getIntent();
        if ( nfcIntent != null )
        {
            handleNfcIntent( nfcIntent );
        }
    }

    @Override
    protected void onStop()
    {
        Log.i( "INFO", "Inside LoadingActivity onStop..." );

        // Remove BroadcastReceiver In onStop() Method Because It
        // Was Registered In onStart() Method...
        unregisterReceiver( broadcastReceiver );

        // Always Call Super Method LAST!
        super.onStop();
    }

    // *****************************************************************************************************
    // Needed To Ensure onNewIntent Events (From NFC) Are Handled...
    // *****************************************************************************************************
    @Override
    public void onNewIntent ( Intent newIntent )
    {
        // MUST Call Super Method FIRST For onNewIntent
        super.onNewIntent( newIntent );

        Log.i( "INFO", "Inside LoadingActivity onNewIntent..." );

        // Handle NFC Intent Data Here...
        handleNfcIntent( newIntent );
    }

    // *****************************************************************************************************
    // Method Will Handle NFC Tag Detected & Other Intents Required...
    // *****************************************************************************************************
    private void handleNfcIntent( Intent nfcIntent )
    {
        Log.i( "INFO", "Handle NFC Intent" );

        if ( ( nfcIntent != null ) && ( NfcAdapter.ACTION_NDEF_DISCOVERED.equals( nfcIntent.getAction() ) ) )
        {
            Log.i( "INFO", "Got NFC NDEF_DISCOVERED Intent!" );

            // Mark The Intent Handled, So A Later Resume Does Not Send The Tag Again...
            nfcIntent.setAction( null );

            Parcelable[] rawMsgs = nfcIntent.getParcelableArrayExtra( NfcAdapter.EXTRA_NDEF_MESSAGES );
            if ( rawMsgs != null )
            {
                for ( int i = 0; i < rawMsgs.length; i++ )
                {
                    NdefMessage ndefMessage = ( NdefMessage ) rawMsgs[ i ];
                    NdefRecord[] ndefRecords = ndefMessage.getRecords();

                    for ( int j = 0; j < ndefRecords.length; j++ )
                    {
                        // Access The NDEF Record Values For NFC Tag...
                        NdefRecord ndefMessageRecord = ndefRecords[ j ];
                        byte[] ndefRecordPayloadBytes = ndefMessageRecord.getPayload();

                        if ( ( ndefRecordPayloadBytes == null ) || ( ndefRecordPayloadBytes.length == 0 ) )
                        {
                            continue;
                        }

                        // Retrieve The Status Byte: Bit 7 Gives The Text Encoding,
                        // The Low 6 Bits Give The Language Code Length...
                        byte statusByte = ndefRecordPayloadBytes[ 0 ];

                        String textEncoding = ( statusByte & 0X80 ) == 0 ? "UTF-8" : "UTF-16";
                        int languageCodeLength = statusByte & 0X3F;

                        if ( languageCodeLength + 1 > ndefRecordPayloadBytes.length )
                        {
                            continue;
                        }

                        try
                        {
                            // Get The NDEF Record's Language Code...
                            String ndefLanguageCode = new String( ndefRecordPayloadBytes, 1, languageCodeLength, "US-ASCII" );
                            // Use The Information Provided To Correctly Decipher The NFC's NDEF Payload Text Value...
                            String ndefStoredText = new String( ndefRecordPayloadBytes, languageCodeLength + 1,
                                    ( ndefRecordPayloadBytes.length - languageCodeLength - 1 ), textEncoding );

                            Log.i( "INFO", "NDEF Payload [" + new String( ndefRecordPayloadBytes ) + "], " +
                                    "Language Code [" + ndefLanguageCode + "], " +
                                    "NDEF Stored Text [" + ndefStoredText + "]" );

                            if ( ndefStoredText.isEmpty() == false )
                            {
                                // Whatever The Payload Is On The NFC Tag Will Be Used For Request...
                                AppManager.getInstance().processNfcTag( ndefStoredText );

                                // Exit The Inner Loop...
                                break;
                            }
                        }
                        catch ( UnsupportedEncodingException ueex )
                        {
                            Log.i( "ERROR", "Error Parsing NFC NDEF Payload... Message [" + ueex.getMessage() + "]" );
                        }
                    }
                }
            }
        }
    }

    // ******************************************************************************
    // Method Used To Check & Complete The Loading Animation...
    // ******************************************************************************
    private void checkLoadingCompletion()
    {
        Log.i( "INFO", "Check Loading Completion for LoadingActivity..." );

        JSONObject networkAppContent = AppManager.getInstance().networkAppContent;
        boolean appContentComplete = ( AppManager.getInstance().appContent != null );
        boolean menuItemsComplete = ( AppManager.getInstance().menuItems == null ) ? false : true;

        if ( ( appContentComplete == true ) && ( menuItemsComplete == true ) )
        {
            // Done With All Loading, So Show Next Screen...
            displayNextView();
        }
    }

    // ****************************************************************************************
    // Method Displays The Next View To Load...
    // ****************************************************************************************
    private void displayNextView()
    {
        Log.i( "INFO", "Display Next View for LoadingActivity..." );

        // Check If User Has Already Completed Onboarding Screens...
        SharedPreferences sharedPrefs = getApplicationContext().getSharedPreferences( "com.belvotra.BelvoTra.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
        boolean onboardingCompleted = sharedPrefs.getBoolean( "com.belvotra.BelvoTra.KEY_USER_COMPLETED_ONBOARDING", false );

        if ( onboardingCompleted == true )
        {
            Log.i( "INFO", "Onboarding Completed" );

            // Onboarding Was Completed So Show The App...
            Intent intentToMain = new Intent( this, TabsActivity.class );
            startActivity( intentToMain );

            // Finish This Activity...
            finish();
        }
        else
        {
            Log.i( "INFO", "Onboarding Not Completed" );

            // Onboarding Was Not Completed - Show Onboarding Screens...
            Intent intentToMain = new Intent( this, WelcomeActivity.class );
            startActivity( intentToMain );

            // Finish This Activity...
            finish();
        }
    }

    //*********************************************************************************************************
    //
    //                      CUSTOM BROADCAST RECEIVER(S) USED TO HANDLE INTENT RESPONSES...
    //
    //*********************************************************************************************************
    public class LoadingActivityReceiver extends android.content.BroadcastReceiver
    {
        private LoadingActivity activity;

        // constructors
        public LoadingActivityReceiver( LoadingActivity loadingActivity )
        {
            super();

            this.activity = loadingActivity;
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            Log.i( "INFO", "LoadingActivityReceiver Got Intent Action [" + intent.getAction() + "], " +
                    "Source [" + intent.getStringExtra( "com.belvotra.BelvoTra.SOURCE" ) + "]" );

            // Check For Network App Content Response to Initiate Handling (Parsing)...
            if ( intent.getAction().equals( "com.belvotra.BelvoTra.WEB_SERVICE_NETWORK_APP_CONTENT_RECEIVED" ) )
            {
                // Update Progress Bar With 100% Status...
                this.activity.loadingPercentComplete += 100;
                this.activity.loadingPercentComplete = ( this.activity.loadingPercentComplete > 100 ) ? 100 : this.activity.loadingPercentComplete;
                this.activity.donutProgressMeter.setProgress( this.activity.loadingPercentComplete );
                Log.i( "INFO", "Current Loading Progress [" + this.activity.loadingPercentComplete + "%]" );

                // Web Service Processing For Network App Content Is Complete...
                this.activity.loadingNetworkAppContent = false;

                // Network App Content JSON Response Handled, So Check Loading Completion...
                this.activity.checkLoadingCompletion();
            }

            // Check For App Content Response to Initiate Handling (Parsing)...
            if ( intent.getAction().equals( "com.belvotra.BelvoTra.WEB_SERVICE_APP_CONTENT_RECEIVED" ) )
            {
                // Update Progress Bar With 50% Status...
                this.activity.loadingPercentComplete += 50;
                this.activity.loadingPercentComplete = ( this.activity.loadingPercentComplete > 100 ) ? 100 : this.activity.loadingPercentComplete;
                this.activity.donutProgressMeter.setProgress( this.activity.loadingPercentComplete );
                Log.i( "INFO", "Current Loading Progress [" + this.activity.loadingPercentComplete + "%]" );

                // Web Service Processing For App Content Is Complete...
                this.activity.loadingAppContent = false;

                // App Content JSON Response Handled, So Check Loading Completion...
                this.activity.checkLoadingCompletion();
            }

            // Check For Menu Items Response to Initiate Handling (Parsing)...
            if ( intent.getAction().equals( "com.belvotra.BelvoTra.WEB_SERVICE_MENU_ITEMS_RECEIVED" ) )
            {
                // Update Progress Bar With 50% Status...
                this.activity.loadingPercentComplete += 50;
                this.activity.loadingPercentComplete = ( this.activity.loadingPercentComplete <= 100 ) ? this.activity.loadingPercentComplete : 100;
                this.activity.donutProgressMeter.setProgress( this.activity.loadingPercentComplete );
                Log.i( "INFO", "Current Loading Progress [" + this.activity.loadingPercentComplete + "%]" );

                // Web Service Processing For Menu Items Is Complete...
                this.activity.loadingMenuItems = false;

                // Menu Items Response Handled, So Check Loading Completion...
                this.activity.checkLoadingCompletion();
            }
        }
    }
}
