/*
 * Reads QR codes from the camera and uses an invitation code to open or join a group chat, then
 * finishes with a result for the caller. The surface callback starts the camera once a preview
 * surface exists and camera permission is granted. The detector's processor posts each frame's
 * first code to the UI thread. The first invitation code sets qrTaken, stops the camera and goes
 * through qrHandler to addUserToGroup. That method opens a known group directly or asks the server
 * to join, and every outcome ends in finishQR.
 */
package com.welmeria.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welmeria.app.R;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionUsersToGroupQR;
import com.welmeria.app.model.BodyInvite;
import com.welmeria.app.model.GroupMenu;
import com.welmeria.app.model.ResponseQR;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.welmeria.app.util.LocalHelper;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class QRCaptureActivity extends AppCompatActivity {

    //QR VIEWS
    private SurfaceView surfaceView;
    /**
     * Shows the accepted code and is the view whose post() moves detector results onto the UI
     * thread.
     */
    private TextView tqrText;
    //QR OBJS
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    //HANDLERS
    private final int MSG_QR_READ = 252;
    private Handler qrHandler;
    // Set once an invitation code is taken, so frames already queued for the UI thread are ignored.
    private boolean qrTaken;
    //toolbar
    private Toolbar mToolbar;


    //*******************************************************************************ATTACH*******************************************************************************************
    @Override
    protected void attachBaseContext(Context newBase) {
        //SET LOCAL DEVICE LANGUAGUE
        String language = "";
        // A stored language containing "en" wins over "pt", and anything with neither falls back
        // to Spanish. For example, "fr" attaches "es".
        if(LocalHelper.getLanguage(newBase).contains("en")){
            language = new Locale("en").getLanguage();
        }else if(LocalHelper.getLanguage(newBase).contains("pt")){
            language = new Locale("pt").getLanguage();
        }else{
            language = new Locale("es").getLanguage();
        }
        super.attachBaseContext(LocalHelper.onAttach(newBase,language));
    }


    //**************************************************************************LIFECYCLE ACTIVITY************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);

        // PROGRAMMATICALLY TOOLBAR
        mToolbar = findViewById(R.id.appbar);
        // getSupportActionBar() is non-null only after setSupportActionBar, so these two calls
        // must stay in this order.
        mToolbar.setTitle(getString(R.string.qr_title));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar's up arrow goes through the same cancel path as the back key.
        mToolbar.setNavigationOnClickListener(view -> {
            QRCaptureActivity.this.onBackPressed();
        });

        tqrText = findViewById(R.id.qr_test);
        surfaceView = findViewById(R.id.camera_view);

        barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        // The camera source feeds every preview frame to barcodeDetector, which hands results to
        // the processor set below.
        cameraSource = new CameraSource.Builder(this,barcodeDetector)
                .build();

        surfaceView.getHolder().addCallback(mySurfaceCallback);

        // Built in onCreate without a Looper, so messages are handled on the main thread.
        // Returning false also lets the Handler's own handleMessage run, which does nothing here.
        qrHandler = new Handler(msg -> {

            if (msg.what==MSG_QR_READ){
               String mGroupHash = (String) msg.obj;
                addUserToGroup(mGroupHash);
            }
            return false;
        });

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // receiveDetections runs off the main thread, so checks on qrTaken and view
                // updates are posted instead of done here.
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() != 0) {
                    tqrText.post(() -> {
                        if (qrTaken) return;
                        // Only the first code in the frame is examined. A value ending in
                        // "/invitation/X" is accepted and its last path segment, X, becomes the
                        // group hash.
                        if(barcodes.valueAt(0).displayValue.contains("app.welmeria.com/invitation")){
                            // Takes the code and stops the camera before handing off, so neither
                            // later frames nor frames already queued send a second join request
                            // for the same scan.
                            qrTaken = true;
                            cameraSource.stop();
                            Uri uri = Uri.parse(barcodes.valueAt(0).displayValue);
                            tqrText.setText(barcodes.valueAt(0).displayValue);
                            Message msg = new Message();
                            msg.obj = uri.getLastPathSegment();
                            msg.what = MSG_QR_READ;
                            qrHandler.sendMessage(msg);
                        }else{
                            // A wrong code leaves the camera running, so holding it in view shows
                            // this toast again on later frames.
                            Toast.makeText(QRCaptureActivity.this,"Este QR no pertenece a ningún grupo WelmeRia",Toast.LENGTH_SHORT).show();
                        }

                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Frees the camera and the detector. While the screen lives, the surface callbacks stop
        // the camera when the preview goes away and start it again on the new surface.
        cameraSource.release();
        super.onDestroy();
    }

    //******************************************************************************METHODS**************************************************************************************
    private void addUserToGroup(String mGroupHash) {
        //OBTIENE LISTA DE GRUPOS
        ArrayList<GroupMenu> mGroups = Common.getStorage().getArrayList("groups",null);
        // Stays empty unless a stored group matches the scanned hash.
        String mGroupName = "";
        boolean mExistInList = false;
        if(mGroups!=null){
            //BUSCA QR DENTRO DE LA LISTA DE GRUPOS
            for(GroupMenu mGroup : mGroups){
                // There is no break, so if the stored list repeats a hash, the name comes from the
                // last match.
                if(mGroup.getHash().equals(mGroupHash)){
                    mExistInList = true;
                    mGroupName = mGroup.getName();
                }
            }
        }
        //VERIFICA SI GRUPO EXISTE EN LISTA DE GRUPOS LOCAL
        if(mExistInList){
            //SI EXISTE EN LA LISTA LOCAL ABRE EL CHAT
            Common.getStorage().putString("hashChat",mGroupHash);
            Common.getStorage().putString("nameChat",mGroupName);
            finishQR(Activity.RESULT_OK,mGroupHash);
        }else{
            //SI NO EXISTE EN LA LISTA LOCAL VAMOS A AGREGAR AL USUARIO AL GRUPO
            ConnectionUsersToGroupQR mConnectionQR = new ConnectionUsersToGroupQR(QRCaptureActivity.this, null, new AbstractConnection.ConnectionListener() {
                @Override
                public void onConnectionComplete(AbstractConnection object) {
                    //BUSCA RESPUESTA DEL SERVIDOR
                    ResponseQR response  = (ResponseQR) object.getResponse();
                    //VALIDA SI TODO OK
                    if(response!=null){
                        //VALIDA SI EXISTE LA INFORMACIÓN DEL GRUPO EN LA RESPUESTA DEL SERVIDOR
                        if(response.getGroup()!= null){
                            // Stores the hash and name the server returns, while the result extra
                            // still carries the scanned hash.
                            Common.getStorage().putString("hashChat",response.getGroup().getHash());
                            Common.getStorage().putString("nameChat",response.getGroup().getName());
                            finishQR(Activity.RESULT_OK,mGroupHash);
                        }else{
                            // A reply with no group counts as a failed join, just as a null reply
                            // or a failed connection does.
                            finishQR(Activity.RESULT_CANCELED,mGroupHash);
                        }
                    }else{
                        finishQR(Activity.RESULT_CANCELED,mGroupHash);
                    }
                }

                @Override
                public void onConnectionFail(AbstractConnection object) {
                    finishQR(Activity.RESULT_CANCELED,mGroupHash);
                }
            },mGroupHash);

            //OBTIENE OBJETO USUARIO INICIADO
            User mUser = Common.getStorage().getUser("storageUserEntity",null);
            //ARMA CUERPO DE USUARIO PARA ENVIARLO
            if(mUser!=null){
                // The join request is built and sent only when a logged-in user is stored, and its
                // body carries that user's email.
                BodyInvite mBodyInvite = new BodyInvite();
                mBodyInvite.setInvite("true");
                mBodyInvite.setMail(mUser.getEmail());
                mConnectionQR.setBodyInvite(mBodyInvite);
                mConnectionQR.request();
            }
        }
    }

    /**
     * Puts the scanned hash in the "QR_DATA" extra for both outcomes, so the caller gets the code
     * even when the join fails.
     */
    private void finishQR(int mStatus, String msgQR){
        Intent mIntent = new Intent();
        mIntent.putExtra("QR_DATA",msgQR);
        setResult(mStatus,mIntent);
        finish();
    }

    private void setUpSourceCamera(){
        try {
            // With permission, the camera draws into the preview surface. Without it, the request
            // uses code 101, which onRequestPermissionsResult matches so it can retry.
            if(ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                cameraSource.start(surfaceView.getHolder());
            else {
                ActivityCompat.requestPermissions(QRCaptureActivity.this, new String[]{Manifest.permission.CAMERA}, 101);
            }
        } catch (IOException e) {
            // A camera start failure is only logged, so the preview stays blank and nothing is
            // scanned.
            Log.d("CAMERA SOURCE",e.toString());
        }
    }

    //***************************************************************************CALLBACKS**************************************************************************************
    private SurfaceHolder.Callback mySurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            // The camera needs a live surface to draw into, so it is started here rather than in
            // onCreate.
            setUpSourceCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // The camera lets go of the surface that is going; surfaceCreated starts it again.
            cameraSource.stop();
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array means the request was interrupted, so it is treated like a
        // denial, and the screen stays without a camera.
        if(requestCode==101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            setUpSourceCamera();
        }

    }

    @Override
    public void onBackPressed() {
        // Stopping the camera, setting the cancel result and finishing are queued as one step on
        // the UI thread, behind any scan result already posted there.
        tqrText.post(()->{
            cameraSource.stop();
            // A null intent means the caller gets RESULT_CANCELED with no "QR_DATA" extra.
            setResult(Activity.RESULT_CANCELED,null);
            finish();
        });

    }
}
