/*
 * Shows a successful verification: the holder's name, a liveness score capped at 100, and a photo
 * gallery. The gallery starts with the chip photo and then steps through the liveness photos. All
 * data is read from static fields of MyApplication, so they must be filled before this fragment is
 * constructed. The Next button packs the result into a UserInfo, reports success through
 * CordovaContextUtil and closes the task.
 */
package com.aldarex.arkid.Fragments;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.aldarex.arkid.Models.UserInfo;
import com.aldarex.arkid.MyApplication;
import com.aldarex.arkid.Structs.FragmentsEnum;
import com.aldarex.arkid.Swipe.OnSwipeTouchListener;
import com.aldarex.arkid.Utils.CordovaContextUtil;

import tr.com.welnolor.dijital.R;

public class ResultSuccessFragment extends Fragment {


    String fullname = "";
    /**
     * Index 0 shows the chip photo, and any index n of 1 or more shows livenessPhotosBase64
     * element n - 1.
     */
    int currentPhotoIndex = 0;
    Bitmap nfcPhotoBitmap;
    Button result_next_button;
    ImageView result_imageview;
    TextView fullnameTextView,result_avarageScore_textview;
    String livenessPhotos_AvgScore;
    private AlertDialog progressDialog;

    /**
     * Decodes the chip photo from Base64 only once, here, and copies the name and score. Liveness
     * photos are decoded on each swipe instead.
     */
    public ResultSuccessFragment() {
        fullname = MyApplication.dataGroup.getDg11().getFullName();
        byte[] decodedString = Base64.decode(MyApplication.nfcPhotoBase64, Base64.DEFAULT);
        nfcPhotoBitmap =  BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        livenessPhotos_AvgScore = MyApplication.livenessPhotos_AvgScore;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        MyApplication.CurrentFragment = FragmentsEnum.ResultSuccessFragment;

        View view = inflater.inflate(R.layout.fragment_result_success, container, false);

        result_next_button = view.findViewById(R.id.result_next_button);
        result_imageview = view.findViewById(R.id.result_imageview);
        fullnameTextView = view.findViewById(R.id.result_fullname_textview);
        result_avarageScore_textview = view.findViewById(R.id.result_avarageScore_textview);

        // The score string must parse as an integer, and values above 100 are shown as 100, so
        // "130" is displayed as 100.
        int avg = Integer.parseInt(livenessPhotos_AvgScore);
        avg = avg > 100 ? 100 : avg;
        result_avarageScore_textview.setText(getString(R.string.resultSuccess) + avg);
        fullnameTextView.setText(fullname);
        result_imageview.setImageBitmap(nfcPhotoBitmap);

        result_imageview.setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            //swipe left (next) and right (previous)

            @Override
            public void onSwipeRight() {
                // Swiping right from index 1 returns to the chip photo. From 3 it goes to 2 and
                // shows liveness element 1, and at 0 it stops.
                if (currentPhotoIndex == 0) {
                    return;
                } else if (currentPhotoIndex == 1) {
                    --currentPhotoIndex;
                    result_imageview.setImageBitmap(nfcPhotoBitmap);

                } else {
                    if (MyApplication.livenessPhotosBase64.size() >= currentPhotoIndex - 1) {
                        --currentPhotoIndex;
                        byte[] decodedString = Base64.decode(MyApplication.livenessPhotosBase64.get(currentPhotoIndex - 1), Base64.DEFAULT);
                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        result_imageview.setImageBitmap(decodedByte);
                    }
                }
            }


            @Override
            public void onSwipeLeft() {
                // With 3 liveness photos the index runs from 0 to 3. At 3, the check 3 >= 4 fails
                // and the last photo stays shown.
                if (MyApplication.livenessPhotosBase64.size() >= currentPhotoIndex + 1) {
                    ++currentPhotoIndex;
                    byte[] decodedString = Base64.decode(MyApplication.livenessPhotosBase64.get(currentPhotoIndex - 1), Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    result_imageview.setImageBitmap(decodedByte);
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch is passed to the listener's gestureDetector, and its return value
                // decides whether the event is consumed.
                return gestureDetector.onTouchEvent(event);
            }

            // Vertical swipes are ignored.
            @Override
            public void onSwipeBottom() {
            }

            @Override
            public void onSwipeTop() {
            }
        });


        result_next_button.setOnClickListener(v -> {
                    // The result carries the getDg11 data, the chip photo string and the
                    // transaction UUID. The liveness photos and the score are not included.
                    UserInfo userInfo = new UserInfo(
                            MyApplication.dataGroup.getDg11(),
                            MyApplication.nfcPhotoBase64,
                            MyApplication.transactionUUID
                    );
                    CordovaContextUtil.getInstance().ReturnSuccess(userInfo);
                    // Success is reported even when the fragment is already detached, but the task
                    // is closed only while an activity is attached.
                    FragmentActivity activity = getActivity();
                    if (activity != null)
                        activity.finishAndRemoveTask();

        });


        return view;
    }


}
