/*
 * Edits one puzzle passed in as a serialized PuzzleListEntity extra. setLayout shows its type,
 * hint, name and message in the views, and onClick changes the type and hint on the entity as
 * buttons are tapped. Preview and save copy the text fields into the entity, store it with
 * PzlUtil.createPuzzle in the shared preferences file and open PuzzleGameActivity; they differ
 * only in the game flag. The back button finishes without storing anything.
 */
package com.lanrera.pzlmessenger.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanrera.pzlmessenger.R;
import com.lanrera.pzlmessenger.common.PzlActivity;
import com.lanrera.pzlmessenger.common.PzlUtil;

public class PuzzleSettingActivity extends PzlActivity implements View.OnClickListener {

    private PuzzleListEntity puzzleEntity = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, this.getClass().getSimpleName());

        setContentView(R.layout.puzzle_setting);

        // The extra must be present, since setLayout dereferences puzzleEntity directly and would
        // throw a NullPointerException if the key were missing.
        puzzleEntity = (PuzzleListEntity) getIntent().getSerializableExtra("PARAM_PUZZLE_LIST_ENTITY");

        setLayout();
    }

    private void setLayout() {
        ImageView btnType3 = (ImageView) findViewById(R.id.puzzle_setting_detail_type3_btn);
        btnType3.setOnClickListener(this);
        ImageView btnType4 = (ImageView) findViewById(R.id.puzzle_setting_detail_type4_btn);
        btnType4.setOnClickListener(this);
        ImageView btnType5 = (ImageView) findViewById(R.id.puzzle_setting_detail_type5_btn);
        btnType5.setOnClickListener(this);
        // Only the matching button is switched to its "on" image; the others keep whatever image
        // the layout gives them, and a type outside 3 to 5 highlights none.
        if (puzzleEntity.getType() == 3) {
            btnType3.setImageResource(R.drawable.btn_type3_on);
        } else if (puzzleEntity.getType() == 4) {
            btnType4.setImageResource(R.drawable.btn_type4_on);
        } else if (puzzleEntity.getType() == 5) {
            btnType5.setImageResource(R.drawable.btn_type5_on);
        }

        ImageView btnHint = (ImageView) findViewById(R.id.puzzle_setting_detail_slider_btn);
        btnHint.setOnClickListener(this);
        if (puzzleEntity.isHint()) {
            btnHint.setImageResource(R.drawable.slider_on);
        } else {
            btnHint.setImageResource(R.drawable.slider_off);
        }

        ImageView btnPrev = (ImageView) findViewById(R.id.puzzle_setting_prev_btn);
        btnPrev.setOnClickListener(this);
        ImageView btnPreview = (ImageView) findViewById(R.id.puzzle_setting_preview_btn);
        btnPreview.setOnClickListener(this);
        ImageView btnSave = (ImageView) findViewById(R.id.puzzle_setting_save_btn);
        btnSave.setOnClickListener(this);

        // The fields are filled from the entity here and read back only in settingPuzzleData, so
        // typing changes nothing on the entity until preview or save is pressed.
        EditText editName = (EditText) findViewById(R.id.puzzle_setting_puzzle_name);
        editName.setText(puzzleEntity.getPuzzleName());
        EditText editMessage = (EditText) findViewById(R.id.puzzle_setting_puzzle_message);
        editMessage.setText(puzzleEntity.getMessage());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.puzzle_setting_detail_type3_btn) {
            ImageView image = (ImageView) findViewById(R.id.puzzle_setting_detail_type3_btn);
            image.setImageResource(R.drawable.btn_type3_on);
            ImageView image4 = (ImageView) findViewById(R.id.puzzle_setting_detail_type4_btn);
            image4.setImageResource(R.drawable.btn_type4_off);
            ImageView image5 = (ImageView) findViewById(R.id.puzzle_setting_detail_type5_btn);
            image5.setImageResource(R.drawable.btn_type5_off);
            // The types are the literals 3, 4 and 5, the same values the list dialog derives as
            // DEFAULT_SPLIT - 1, DEFAULT_SPLIT and DEFAULT_SPLIT + 1.
            puzzleEntity.setType(3);
        } else if (v.getId() == R.id.puzzle_setting_detail_type4_btn) {
            ImageView image = (ImageView) findViewById(R.id.puzzle_setting_detail_type3_btn);
            image.setImageResource(R.drawable.btn_type3_off);
            ImageView image4 = (ImageView) findViewById(R.id.puzzle_setting_detail_type4_btn);
            image4.setImageResource(R.drawable.btn_type4_on);
            ImageView image5 = (ImageView) findViewById(R.id.puzzle_setting_detail_type5_btn);
            image5.setImageResource(R.drawable.btn_type5_off);
            puzzleEntity.setType(4);
        } else if (v.getId() == R.id.puzzle_setting_detail_type5_btn) {
            ImageView image = (ImageView) findViewById(R.id.puzzle_setting_detail_type3_btn);
            image.setImageResource(R.drawable.btn_type3_off);
            ImageView image4 = (ImageView) findViewById(R.id.puzzle_setting_detail_type4_btn);
            image4.setImageResource(R.drawable.btn_type4_off);
            ImageView image5 = (ImageView) findViewById(R.id.puzzle_setting_detail_type5_btn);
            image5.setImageResource(R.drawable.btn_type5_on);
            puzzleEntity.setType(5);
        } else if (v.getId() == R.id.puzzle_setting_detail_slider_btn) {
            // The toggle reads the current flag, so the image and the entity stay in step; the
            // starting image came from the same flag in setLayout.
            if (puzzleEntity.isHint()) {
                ImageView btnSlider = (ImageView) findViewById(R.id.puzzle_setting_detail_slider_btn);
                btnSlider.setImageResource(R.drawable.slider_off);
                puzzleEntity.setHint(false);
            } else {
                ImageView btnSlider = (ImageView) findViewById(R.id.puzzle_setting_detail_slider_btn);
                btnSlider.setImageResource(R.drawable.slider_on);
                puzzleEntity.setHint(true);
            }
        } else if (v.getId() == R.id.puzzle_setting_prev_btn) {
            // Type, hint and text changes made on this screen are dropped here, since this branch
            // writes nothing to preferences.
            finish();
        } else if (v.getId() == R.id.puzzle_setting_preview_btn) {
            // settingPuzzleData must run before createPuzzle so the stored name and message are
            // the typed ones, not the values the screen opened with.
            settingPuzzleData();

            // save puzzle setting
            SharedPreferences pref = getSharedPreferences("PUZZLE_SHEARED_KEY", MODE_PRIVATE);
            PzlUtil.createPuzzle(this, pref, puzzleEntity);

            // start puzzle game activity
            Intent intent = new Intent(this, PuzzleGameActivity.class);
            intent.putExtra("PARAM_PUZZLE_LIST_ENTITY", puzzleEntity);
            // Preview sends flag "1" and save sends "0"; otherwise the two branches match, and
            // both store the puzzle before starting the game without finishing this activity.
            intent.putExtra("PARAM_PUZZLE_GAME_FLG", "1");
            startActivity(intent);

        } else if (v.getId() == R.id.puzzle_setting_save_btn) {
            settingPuzzleData();

            // save puzzle setting
            SharedPreferences pref = getSharedPreferences("PUZZLE_SHEARED_KEY", MODE_PRIVATE);
            PzlUtil.createPuzzle(this, pref, puzzleEntity);

            // start puzzle game activity
            Intent intent = new Intent(this, PuzzleGameActivity.class);
            intent.putExtra("PARAM_PUZZLE_LIST_ENTITY", puzzleEntity);
            intent.putExtra("PARAM_PUZZLE_GAME_FLG", "0");
            startActivity(intent);
        }
    }

    /**
     * Copies both EditText values onto the entity; an empty field gives an empty string, not null.
     */
    private void settingPuzzleData() {
        EditText editName = (EditText) findViewById(R.id.puzzle_setting_puzzle_name);
        puzzleEntity.setPuzzleName(editName.getText().toString());
        EditText editMessage = (EditText) findViewById(R.id.puzzle_setting_puzzle_message);
        puzzleEntity.setMessage(editMessage.getText().toString());
    }
}
