/*
 * Shows two grids of puzzles read from a private SharedPreferences file: twelve fixed "my puzzle"
 * slots, with placeholder entries where nothing is saved, and only the gift slots that are filled.
 * Tapping a cell reads the entity that PuzzleListAdapter stored as the view's tag and keeps it in
 * currentEntity. It then opens a PzlDialog whose buttons play, edit, mail or delete that puzzle,
 * or change its piece count and hint flag. The type and hint buttons change that same entity
 * object held by the adapter, so the change travels with it into the play or edit intent. Deleting
 * writes through PzlUtil, and then refreshGrid rebuilds both adapters from preferences.
 */
package com.lanrera.pzlmessenger.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.lanrera.pzlmessenger.R;
import com.lanrera.pzlmessenger.common.PzlActivity;
import com.lanrera.pzlmessenger.common.PzlDialog;
import com.lanrera.pzlmessenger.common.PzlUtil;
import com.lanrera.pzlmessenger.help.MoreAppActivity;

import java.util.ArrayList;
import java.util.List;

public class PuzzleListActivity extends PzlActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Both adapters are created once in onCreate and kept, so refreshGrid can refill them in place
     * instead of setting new adapters on the grids.
     */
    private PuzzleListAdapter myPzlAdapter = null;
    private PuzzleListAdapter giftPzlAdapter = null;
    /**
     * Set in onItemClick before the dialog is built, and read by every dialog listener at the
     * moment its button fires.
     */
    private PuzzleListEntity currentEntity = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, getClass().getSimpleName());

        // setContentView must come before setButton and the findViewById lookups below, which
        // return null until a layout is set.
        setContentView(R.layout.puzzle_list);

        // set button click event
        setButton();

        // initialize my puzzle
        GridView myPuzzleGrid = (GridView) findViewById(R.id.puzzle_list_mypuzzle_grid);
        // Always twelve entries, so the my-puzzle grid has a fixed number of cells whether or not
        // anything is saved.
        List<PuzzleListEntity> myPuzzleList = getMyPuzzleList();
        myPzlAdapter = new PuzzleListAdapter(this, myPuzzleList);
        myPuzzleGrid.setAdapter(myPzlAdapter);
        // Both grids share this activity as listener; onItemClick never checks which grid fired
        // and relies on the tapped view's tag entity instead.
        myPuzzleGrid.setOnItemClickListener(this);

        // initialize gift puzzle
        GridView giftPuzzleGrid = (GridView) findViewById(R.id.puzzle_list_giftpuzzle_grid);
        // Can be empty when no gift slot is saved, in which case the gift grid has no cells.
        List<PuzzleListEntity> giftPuzzleList = getGiftPuzzleList();
        giftPzlAdapter = new PuzzleListAdapter(this, giftPuzzleList);
        giftPuzzleGrid.setAdapter(giftPzlAdapter);
        giftPuzzleGrid.setOnItemClickListener(this);
    }

    /**
     * Called after a delete; rereads both lists from preferences and refills the existing
     * adapters, whose clear and add notify the grids by default so the cells redraw. Any type or
     * hint change made through the dialog is dropped, because fresh entities replace the old ones.
     */
    private void refreshGrid() {
        // reload my puzzle
        List<PuzzleListEntity> myPuzzleList = getMyPuzzleList();
        myPzlAdapter.clear();
        for (PuzzleListEntity entity : myPuzzleList) {
            myPzlAdapter.add(entity);
        }
        // reload gift puzzle
        List<PuzzleListEntity> giftPuzzleList = getGiftPuzzleList();
        giftPzlAdapter.clear();
        for (PuzzleListEntity entity : giftPuzzleList) {
            giftPzlAdapter.add(entity);
        }
    }


    private void setButton() {
        ImageView tabMyPuzzle = (ImageView) findViewById(R.id.puzzle_list_mypuzzle_tab2_btn);
        tabMyPuzzle.setOnClickListener(this);
        ImageView tabGiftPuzzle = (ImageView) findViewById(R.id.puzzle_list_giftpuzzle_tab2_btn);
        tabGiftPuzzle.setOnClickListener(this);
        ImageView btnBack = (ImageView) findViewById(R.id.puzzle_list_back_btn);
        btnBack.setOnClickListener(this);
        ImageView btnMoreApp = (ImageView) findViewById(R.id.puzzle_list_moreapp_btn);
        btnMoreApp.setOnClickListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // Each tab button makes one grid layout visible and the other INVISIBLE, which hides it
        // but keeps its space in the layout pass.
        if (v.getId() == R.id.puzzle_list_mypuzzle_tab2_btn) {
            findViewById(R.id.puzzle_list_mypuzzle_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.puzzle_list_giftpuzzle_layout).setVisibility(View.INVISIBLE);
        } else if (v.getId() == R.id.puzzle_list_giftpuzzle_tab2_btn) {
            findViewById(R.id.puzzle_list_mypuzzle_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.puzzle_list_giftpuzzle_layout).setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.puzzle_list_back_btn) {
            finish();
        } else if (v.getId() == R.id.puzzle_list_moreapp_btn) {
            Intent intent = new Intent(this, MoreAppActivity.class);
            startActivity(intent);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The tag is the PuzzleListEntity set in PuzzleListAdapter.getView, so currentEntity is
        // the very object the adapter's list holds; position and id are not used.
        currentEntity = (PuzzleListEntity) v.getTag();

        PzlDialog.Builder builder = new PzlDialog.Builder(this, currentEntity);

        builder.setTitle(currentEntity.getPuzzleName());
        final Dialog dialog = builder.create();
        builder.setPlayButton(new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(PuzzleListActivity.this, PuzzleGameActivity.class);
                // Play passes the entity as a Serializable extra with game flag "0", the same key
                // and flag value that PuzzleSettingActivity's save button sends.
                intent.putExtra("PARAM_PUZZLE_LIST_ENTITY", currentEntity);
                intent.putExtra("PARAM_PUZZLE_GAME_FLG", "0");
                startActivity(intent);
                dialog.dismiss();
            }
        });
        builder.setEditButton(new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(PuzzleListActivity.this, PuzzleEditActivity.class);
                intent.putExtra("PARAM_PUZZLE_LIST_ENTITY", currentEntity);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        builder.setMailButton(new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The entity is written out through PzlUtil first, and only then is a share intent
                // built with an HTML body in two languages and a fixed file URI as its stream
                // extra.
                PzlUtil.saveTempfile(PuzzleListActivity.this, currentEntity);
                StringBuilder msg = new StringBuilder();
                msg.append("    you received file of the PuzzleMessenger.<br>");
                msg.append("    Let's play right now PuzzleMessenger.<br>");
                msg.append("    <font color=\"#669900\">PuzzleMessengerのファイルが届きました。今すぐPuzzleMessengerをプレイしてみよう！</font>");
                msg.append("    <br><br>");
                msg.append("    The download of free game PuzzleMessenger : download here.<br>");
                msg.append("    <font color=\"#669900\">フリーゲーム「PuzzleMessenger」のダウンロードはこちらから！</font>");
                msg.append("    <br><br>");
                msg.append("    <a href=\"http://itunes.apple.com/us/app/id421127576?mt=8\">PuzzleMessenger for iPhone</a><br><br>");
                msg.append("    <a href=\"http://market.android.com/details?id=com.lanrera.pzlmessenger\">PuzzleMessenger for Android</a><br>");

                // Html.fromHtml turns the markup into styled Spanned text, so EXTRA_TEXT carries
                // formatting and links rather than raw tags.
                CharSequence body = Html.fromHtml(msg.toString());

                Uri attach = Uri.parse("file:///sdcard/lanrera/temp/PuzzleData.puzzle");

                Intent intent = new Intent(Intent.ACTION_SEND);
                // ACTION_SEND handlers are matched by this MIME type, so it decides which apps are
                // offered to send the message.
                intent.setType("message/utf8");
                intent.putExtra(Intent.EXTRA_SUBJECT, "PZLMessenger");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                intent.putExtra(Intent.EXTRA_STREAM, attach);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        builder.setType3Button(new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog argument is cast to PzlDialog to reach its button views; the cast
                // only succeeds if PzlDialog passes itself as the DialogInterface.
                PzlDialog dg = (PzlDialog) dialog;
                ImageView btnType3 = (ImageView) dg.findViewById(R.id.pzl_dialog_content_type3_btn);
                btnType3.setImageResource(R.drawable.btn_type3_on);
                ImageView btnType4 = (ImageView) dg.findViewById(R.id.pzl_dialog_content_type4_btn);
                btnType4.setImageResource(R.drawable.btn_type4_off);
                ImageView btnType5 = (ImageView) dg.findViewById(R.id.pzl_dialog_content_type5_btn);
                btnType5.setImageResource(R.drawable.btn_type5_off);
                // DEFAULT_SPLIT is 4, so this stores 3, matching the type3 button; the type4 and
                // type5 handlers store 4 and 5. Each handler also swaps the three images so only
                // the chosen one shows "on".
                currentEntity.setType(PuzzleListEntity.DEFAULT_SPLIT - 1);
            }
        });
        builder.setType4Button(new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PzlDialog dg = (PzlDialog) dialog;
                ImageView btnType3 = (ImageView) dg.findViewById(R.id.pzl_dialog_content_type3_btn);
                btnType3.setImageResource(R.drawable.btn_type3_off);
                ImageView btnType4 = (ImageView) dg.findViewById(R.id.pzl_dialog_content_type4_btn);
                btnType4.setImageResource(R.drawable.btn_type4_on);
                ImageView btnType5 = (ImageView) dg.findViewById(R.id.pzl_dialog_content_type5_btn);
                btnType5.setImageResource(R.drawable.btn_type5_off);
                currentEntity.setType(PuzzleListEntity.DEFAULT_SPLIT);
            }
        });
        builder.setType5Button(new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PzlDialog dg = (PzlDialog) dialog;
                ImageView btnType3 = (ImageView) dg.findViewById(R.id.pzl_dialog_content_type3_btn);
                btnType3.setImageResource(R.drawable.btn_type3_off);
                ImageView btnType4 = (ImageView) dg.findViewById(R.id.pzl_dialog_content_type4_btn);
                btnType4.setImageResource(R.drawable.btn_type4_off);
                ImageView btnType5 = (ImageView) dg.findViewById(R.id.pzl_dialog_content_type5_btn);
                btnType5.setImageResource(R.drawable.btn_type5_on);
                currentEntity.setType(PuzzleListEntity.DEFAULT_SPLIT + 1);
            }
        });

        builder.setHintButton(new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PzlDialog dg = (PzlDialog) dialog;
                // The slider image and the entity flag are flipped together so they stay in step;
                // like the type buttons, nothing is written to preferences here.
                if (currentEntity.isHint()) {
                    ImageView btnSlider = (ImageView) dg.findViewById(R.id.pzl_dialog_content_slider_btn);
                    btnSlider.setImageResource(R.drawable.slider_off);
                    currentEntity.setHint(false);
                } else {
                    ImageView btnSlider = (ImageView) dg.findViewById(R.id.pzl_dialog_content_slider_btn);
                    btnSlider.setImageResource(R.drawable.slider_on);
                    currentEntity.setHint(true);
                }
            }
        });
        builder.setFormatButton(new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The format button asks for deletion: it builds a confirmation titled with the
                // delete string and showing the puzzle name, and the PzlDialog is dismissed right
                // after showing it, so only the confirmation remains on screen.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PuzzleListActivity.this);
                // set dialog message
                alertDialogBuilder.setTitle(R.string.puzzle_delete_title);
                alertDialogBuilder.setMessage(currentEntity.getPuzzleName());
                alertDialogBuilder.setPositiveButton(R.string.common_delete_btn,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // This is the same preferences file the two list getters read, so
                                // the delete must finish before refreshGrid for the grid to drop
                                // the puzzle.
                                SharedPreferences pref = getSharedPreferences("PUZZLE_SHEARED_KEY", MODE_PRIVATE);
                                PzlUtil.deletePuzzle(PuzzleListActivity.this, pref, currentEntity);
                                refreshGrid();
                                dialog.dismiss();
                            }
                        });
                alertDialogBuilder.setNegativeButton(R.string.common_cancel_btn,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                // With cancelable set, the back key closes the confirmation without deleting, just
                // as the cancel button does.
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.create().show();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * my puzzle list get.
     * @return my puzzle's list
     */
    private List<PuzzleListEntity> getMyPuzzleList() {
        // Each slot i has its own keys with the index appended; for slot 3 the code reads
        // MY_PUZZLE_NAME3, MY_PUZZLE_TYPE3 and so on, and a stored name marks the slot as saved.
        SharedPreferences pref = getSharedPreferences("PUZZLE_SHEARED_KEY", MODE_PRIVATE);

        List<PuzzleListEntity> myPuzzleList = new ArrayList<PuzzleListEntity>();
        for (int i = 0; i < 12; ++i) {
            PuzzleListEntity entity = new PuzzleListEntity();
            String name = pref.getString("MY_PUZZLE_NAME" + i, null);
            if (name != null) {
                String type = pref.getString("MY_PUZZLE_TYPE" + i, null);
                String hint = pref.getString("MY_PUZZLE_HINT" + i, null);
                String message = pref.getString("MY_PUZZLE_MESSAGE" + i, null);
                String htmlflg = pref.getString("MY_PUZZLE_HTMLFLG" + i, null);

                entity.setPuzzleId(i);
                entity.setPuzzleName(name);
                // A stored name needs a numeric type value, because Integer.parseInt throws
                // NumberFormatException on null or non-numeric text. The hint and html flags are
                // true only for the exact string "1", so missing keys read as false.
                entity.setType(Integer.parseInt(type));
                entity.setHint("1".equals(hint));
                entity.setMessage(message);
                entity.setMyPuzzle(true);
                entity.setNewPuzzle(false);
                entity.setHtmlflg("1".equals(htmlflg));
            } else {
                // An empty slot still yields an entity with the slot index as id, the default
                // split of 4, the default hint and newPuzzle true, so every cell in the my-puzzle
                // grid can be tapped.
                entity.setPuzzleId(i);
                entity.setPuzzleName(getString(R.string.puzzle_list_new_name));
                entity.setType(PuzzleListEntity.DEFAULT_SPLIT);
                entity.setHint(PuzzleListEntity.DEFAULT_HINT);
                entity.setMessage(getString(R.string.puzzle_list_message));
                entity.setMyPuzzle(true);
                entity.setNewPuzzle(true);
                entity.setHtmlflg(false);
            }
            myPuzzleList.add(entity);
        }
        return myPuzzleList;
    }

    /**
     * gift puzzle list get.
     * @return gift puzzle's list
     */
    private List<PuzzleListEntity> getGiftPuzzleList() {
        // Unlike my puzzles, empty gift slots are skipped, so the list holds 0 to 12 entries while
        // puzzleId keeps the slot index; with slots 0 and 5 saved, list positions 0 and 1 carry
        // ids 0 and 5.
        SharedPreferences pref = getSharedPreferences("PUZZLE_SHEARED_KEY", MODE_PRIVATE);

        List<PuzzleListEntity> giftPuzzleList = new ArrayList<PuzzleListEntity>();
        for (int i = 0; i < 12; ++i) {
            String name = pref.getString("GIFT_PUZZLE_NAME" + i, null);

            if (name != null) {
                String type = pref.getString("GIFT_PUZZLE_TYPE" + i, null);
                String hint = pref.getString("GIFT_PUZZLE_HINT" + i, null);
                String message = pref.getString("GIFT_PUZZLE_MESSAGE" + i, null);
                String htmlflg = pref.getString("GIFT_PUZZLE_HTMLFLG" + i, null);

                PuzzleListEntity entity = new PuzzleListEntity();
                entity.setPuzzleId(i);
                entity.setPuzzleName(name);
                // The same parse rule applies: a saved gift name needs a numeric GIFT_PUZZLE_TYPE.
                // newPuzzle is never set here and stays at its field default of false.
                entity.setType(Integer.parseInt(type));
                entity.setHint("1".equals(hint));
                entity.setMessage(message);
                entity.setMyPuzzle(false);
                entity.setHtmlflg("1".equals(htmlflg));

                giftPuzzleList.add(entity);
            }
        }
        return giftPuzzleList;
    }
}
