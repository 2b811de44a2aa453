/*
 * Lets the user sign in to Twitter and post a message about the puzzle passed in the launching
 * intent. setLayout reads the stored OAuth token from private shared preferences and shows either
 * the login panel or the tweet panel. It is run again after a successful login and after logout,
 * so the screen follows what is stored. Login and posting make their network calls on worker
 * threads, then post back through the handler to dismiss the progress dialog and update views. The
 * hashtag flag is shared by the character counters and by tweet, which appends the tag only when
 * sending.
 */
package com.lanrera.pzlmessenger.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrera.pzlmessenger.R;
import com.lanrera.pzlmessenger.common.PzlActivity;
import com.lanrera.pzlmessenger.common.PzlUtil;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.http.AccessToken;
import twitter4j.http.OAuthAuthorization;

public class PuzzleTwitterActivity extends PzlActivity implements View.OnClickListener {

	/**
	 * Created with the activity, so runnables posted to it from the worker threads run on the main
	 * thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Shared by login and tweet; a new dialog is shown only when none is showing, so a second tap
	 * while busy does not open another.
	 */
	private ProgressDialog progressDialog;

	// プログラムが設定するテキストにはハッシュタグをつけるかどうか
	private boolean hashtag;

	// Twitter投稿するパズル
	private PuzzleListEntity puzzleEntity;

	/** 初期化処理 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, this.getClass().getSimpleName());
		setContentView(R.layout.puzzle_twitter);
		
		// The caller must supply this entity, because its name fills the default message whenever
		// the tweet panel is built.
		puzzleEntity = (PuzzleListEntity) getIntent().getSerializableExtra("PARAM_PUZZLE_LIST_ENTITY");
		
		// Starts on for each new screen, so the first counter already subtracts the tag's length.
		hashtag = true;
		setLayout();

	}

	/** レイアウトの設定 */
	private void setLayout() {

		// Logged-in state means only that a token string is stored. Logout writes null, which
		// Android treats as removing the key, so getString falls back to null.
		SharedPreferences pref = this.getSharedPreferences("PUZZLE_SHEARED_KEY", MODE_PRIVATE);
		String tokenKey = pref.getString("TWITTER_TOKEN_KEY", null);

		boolean isLogin;
		if (tokenKey != null) {
			isLogin = true;
		} else {
			isLogin = false;
		}

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup twitterLayout = (ViewGroup) findViewById(R.id.puzzle_twitter_layout);
		// Clears the old panel so that repeated calls replace it instead of stacking a second one.
		twitterLayout.removeAllViews();

		if (isLogin) {

			ViewGroup tweetLayout = (ViewGroup) inflater.inflate(R.layout.puzzle_twitter_tweet, null);

			ImageView btnTweet = (ImageView)tweetLayout.findViewById(R.id.puzzle_twitter_tweet_btn);
			btnTweet.setOnClickListener(this);

			// EditTextを取得
			EditText msgEdit = (EditText) tweetLayout.findViewById(R.id.puzzle_twitter_message);

			// EditTextの初期化
			msgEdit.setText(getString(R.string.twitter_message, puzzleEntity.getPuzzleName()));
			// Added after setText, so the default text does not fire the watcher, and the first
			// count is computed by hand below.
			msgEdit.addTextChangedListener(watchHandler);
			// The tag " #PzlMsger" is 10 characters. A 50-character default message gives 140 - 50
			// - 10 = 80. Nothing clamps the value, so long text shows a negative count.
			int count = 140 - msgEdit.getText().length();
			if (hashtag) {
				count -= " #PzlMsger".length();
			}
			
			// メッセージの送信できる文字数を計算
			TextView msgCount = (TextView) tweetLayout.findViewById(R.id.puzzle_twitter_message_count);
			msgCount.setText(getString(R.string.twitter_message_count, count, 140));

			ImageView btnHashtag = (ImageView)tweetLayout.findViewById(R.id.puzzle_twitter_hashtag_btn);
			if (hashtag) {
				btnHashtag.setImageResource(R.drawable.slider_on);
			} else {
				btnHashtag.setImageResource(R.drawable.slider_off);
			}
			btnHashtag.setOnClickListener(this);

			twitterLayout.addView(tweetLayout);

		} else {

			ViewGroup loginLayout = (ViewGroup) inflater.inflate(R.layout.puzzle_twitter_login, null);
			ImageView btnLogin = (ImageView)loginLayout.findViewById(R.id.puzzle_twitter_login_btn);
			btnLogin.setOnClickListener(this);
			twitterLayout.addView(loginLayout);

		}

		// The logout and return buttons live in the outer layout, not in the inflated panel, so
		// they are wired on every call and logout is hidden when no token is stored.
		ImageView btnLogout = (ImageView)findViewById(R.id.puzzle_twitter_logout_btn);
		btnLogout.setOnClickListener(this);
		if (isLogin) {
			btnLogout.setVisibility(View.VISIBLE);
		} else {
			btnLogout.setVisibility(View.INVISIBLE);
		}

	  	ImageView btnReturn = (ImageView)findViewById(R.id.puzzle_twitter_return_btn);
	  	btnReturn.setOnClickListener(this);

	}

	/** クリックイベントの処理 */
	@Override
	public void onClick(View view) {

		if(view.getId() == R.id.puzzle_twitter_logout_btn) {

			// ツイッターからログアウトする
			logoutTwitter();
			// Shows the alert, then swaps back to the login panel because the token is now gone.
			PzlUtil.showAlert(this, R.string.twitter_title, R.string.twitter_logout, R.string.common_ok_btn);

			// レイアウトを再設定する
			setLayout();
			
		} else if (view.getId() == R.id.puzzle_twitter_return_btn) {

            // パズル一覧画面に遷移する
	        Intent intent = new Intent(PuzzleTwitterActivity.this, PuzzleListActivity.class);
	        // Brings an existing list screen to the top and drops the screens above it; finish
	        // then closes this one.
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(intent);
	        finish();

	        
		} else if (view.getId() == R.id.puzzle_twitter_login_btn) {
						
			// ツイッターにログインする
			loginTwitter();

		} else if (view.getId() == R.id.puzzle_twitter_tweet_btn) {

			// ツイッターに投稿する
			tweet();

		} else if (view.getId() == R.id.puzzle_twitter_hashtag_btn) {
			
			// ハッシュタグの設定をON/OFFする
			hashtag = !hashtag;
			
			// The hashtag button exists only in the tweet panel, so these views are present
			// whenever this branch runs.
			EditText msgEdit = (EditText) findViewById(R.id.puzzle_twitter_message);
			TextView msgCount = (TextView) findViewById(R.id.puzzle_twitter_message_count);
			
			// Uses the same formula as the text watcher, recounted from the current text because
			// only the flag changed.
			int leng = 140 - msgEdit.getText().toString().length();

			if (hashtag) {
				((ImageView)view).setImageResource(R.drawable.slider_on);
				leng -= " #PzlMsger".length();
			} else {
				((ImageView)view).setImageResource(R.drawable.slider_off);
			}
			
			msgCount.setText(getString(R.string.twitter_message_count, leng, 140));
			
		}

	}

	/** アカウントにサインイン */
	private void loginTwitter() {

		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, "", "");
		}

		Thread loginThread = new Thread() {

			@Override
			public void run() {

				// テキストフィールドに入力された文字列はEditableで返されるので
				// toString()でStringに変換
				String twitterid = ((EditText)findViewById(R.id.puzzle_twitter_twitterid)).getText().toString();
				String password = ((EditText)findViewById(R.id.puzzle_twitter_password)).getText().toString();

				ConfigurationBuilder confbuilder = new ConfigurationBuilder();
	            confbuilder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
	            confbuilder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
                TwitterFactory twitterfactory = new TwitterFactory(confbuilder.build());

                // Builds a client from the consumer key pair plus the typed id and password, then
                // asks it for an access token. Its token and secret are stored under the keys that
                // setLayout and tweet read.
                Twitter twitter = twitterfactory.getInstance(twitterid, password);
	            AccessToken accessToken;

				boolean success = true;

				// Sharedに保存する
				try {
					accessToken = twitter.getOAuthAccessToken();
					SharedPreferences pref = PuzzleTwitterActivity.this.getSharedPreferences("PUZZLE_SHEARED_KEY", MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("TWITTER_TOKEN_KEY", accessToken.getToken());
					editor.putString("TWITTER_TOKEN_SECRET_KEY", accessToken.getTokenSecret());
					editor.commit();
		        } catch (TwitterException e) {
					// Any TwitterException, including bad credentials, leaves nothing stored and
					// leads to the auth error alert.
					success = false;
		        }

				// Copied to a final local so the anonymous Runnable below can capture it.
				final boolean ret = success;

				// メインスレッドからだけViewを操作可能なので
				handler.post(new Runnable() {

					@Override
					public void run() {

						// Dismissed before either branch so that both outcomes close the dialog.
						progressDialog.dismiss();

				        if (ret) {

				        	// The token is now stored, so setLayout shows the tweet panel.
				        	setLayout();

				        } else {

				        	PzlUtil.showAlert(PuzzleTwitterActivity.this, R.string.twitter_title, R.string.twitter_tweet_auth_error, R.string.common_ok_btn);

				        }

				    }

				});

			};

		};

		loginThread.start();

	}

	/** アカウントからサインアウト */
	private void logoutTwitter() {

		// Sharedのトークンを無効にする
        SharedPreferences pref = PuzzleTwitterActivity.this.getSharedPreferences("PUZZLE_SHEARED_KEY", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Only the local copy is cleared; no call is made to Twitter.
        editor.putString("TWITTER_TOKEN_KEY", null);
        editor.putString("TWITTER_TOKEN_SECRET_KEY", null);
        editor.commit();

	}

	/** ツイートの投稿 */
	private void tweet() {

		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, "", "");
		}

		Thread tweetThread = new Thread() {

			@Override
			public void run() {

		        SharedPreferences pref = PuzzleTwitterActivity.this.getSharedPreferences("PUZZLE_SHEARED_KEY", MODE_PRIVATE);
		        // Read at send time, so a login done earlier on this screen is picked up without
		        // rebuilding anything.
		        String tokenKey = pref.getString("TWITTER_TOKEN_KEY", null);
		        String tokenSecret = pref.getString("TWITTER_TOKEN_SECRET_KEY", null);

		        Configuration config = new ConfigurationBuilder().build();

		        // Pairs the consumer key pair with the stored access token so the post is made as
		        // the signed-in account.
		        Twitter twitter = new TwitterFactory(config).getInstance(
		        		new OAuthAuthorization(config,
		        		"YOUR_TWITTER_CONSUMER_KEY",
		        		"YOUR_TWITTER_CONSUMER_SECRET",
		        		new AccessToken(tokenKey,tokenSecret)));

				boolean success = true;

				// テキストの投稿
				try {
					
					String msg = ((EditText)findViewById(R.id.puzzle_twitter_message)).getText().toString();
					if (hashtag) {
						// The tag is added only here and is never put into the edit text, which is
						// why every counter subtracts its length separately.
						msg += " #PzlMsger";
					}

					twitter.updateStatus(msg);
				} catch (TwitterException e) {
					e.printStackTrace();
					// Marks the failure so the error alert is shown instead of the success alert.
					success = false;
				}

		        final boolean ret = success;

		        // メインスレッドからだけViewを操作可能なので
				handler.post(new Runnable() {

					@Override
					public void run() {

						progressDialog.dismiss();

						if (ret) {

							PzlUtil.showAlert(PuzzleTwitterActivity.this, R.string.twitter_title, R.string.twitter_tweet, R.string.common_ok_btn);

						} else {

							PzlUtil.showAlert(PuzzleTwitterActivity.this, R.string.twitter_title, R.string.twitter_tweet_error, R.string.common_ok_btn);

						}

				    }

				});

			}

		};

		tweetThread.start();

	}

	/** リスナー設定 */
	private TextWatcher watchHandler = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// s holds the full text after the change, so the count is recomputed from scratch on
			// each keystroke. For example, 60 characters with the tag on give 70.
			int leng = 140 - s.toString().length();
			if (hashtag) {
				leng -= " #PzlMsger".length();
			}

			TextView msgCount = (TextView) findViewById(R.id.puzzle_twitter_message_count);
			msgCount.setText(getString(R.string.twitter_message_count, leng, 140));

		}

	};

	/** キーイベント */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean ret;
		// Acts on the key-down event only; the matching key-up and all other keys go to the
		// default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

                // パズル一覧画面に遷移する
                Intent intent = new Intent(PuzzleTwitterActivity.this, PuzzleListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

                // Returning true consumes the back press, so the default handling that would just
                // close this screen does not run.
                ret = true;

			} else {
				ret = super.dispatchKeyEvent(event);
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}

		return ret;

	}


}
