/*
 * Offers achievements, leaderboards and sign-out based on the sign-in manager's flags and data,
 * either as a menu screen or as a direct action. openMenu counts the available entries and shows
 * the shared INSTANCE only when more than one exists. buildMenu turns the same checks into list
 * buttons whose item codes onItemChosen dispatches. The screen registers itself as a listener in
 * onSuspend and buildMenu and removes itself in onResume, and handleEvent closes it on overlay
 * events or on manager events of type 1.
 */
package app.data;

import app.game.DataReader;

import app.games.signin.AchievementEntry;
import app.games.signin.EventEntry;
import app.games.signin.GamesSignInManager;
import app.games.signin.SignInResultCallback;

import app.ui.Container;
import app.ui.Container2;

import api.HttpClient;
import mojo.Activity;
import mojo.Base;
import mojo.Platform;
import queue.RingQueue;
import apicall.HttpRequest;
import tasks.HttpFuture;

public final class PlatformMenuScreen extends BaseScreen {
	public static final PlatformMenuScreen INSTANCE = new PlatformMenuScreen();
	public static void openMenu(Activity parent) {
		final GamesSignInManager gsm = Platform.getSettings();
		if (gsm.hasFlag(1))
			return;
		final DataReader data = GamesSignInManager.achievementsHolder;
		// The && means the array cast and length read run only when the matching flag is set; an
		// entry counts only if its flag is set and its array is non-empty.
		boolean achievementsAvail = gsm.hasFlag(3) && ((AchievementEntry[]) data.parsedData).length > 0;
		boolean leadboardsAvail = gsm.hasFlag(2) && ((EventEntry[]) data.extraData).length > 0;
		boolean signOutAvail = gsm.hasFlag(7);
		int menuItems = 0;
		if (achievementsAvail)
			menuItems++;
		if (leadboardsAvail)
			menuItems++;
		if (signOutAvail)
			menuItems++;
		// Example: achievements and sign-out both available gives 2, so the screen opens.
		// Achievements alone gives 1, so loadParentsExtra runs directly. Sign-out alone leads to
		// no action.
		if (menuItems > 1) {
			INSTANCE.parent = parent;
			mojo.GameApp.current.setActivity(INSTANCE);
			return;
		}
		if (achievementsAvail)
			gsm.loadParentsExtra();
		else if (leadboardsAvail)
			gsm.loadAchievements();
	}
	@Override
	public final void onSuspend() {
		super.onSuspend();
		Platform.getSettings().addListener(this);
	}
	@Override
	public final void buildMenu(Container2 root, Container menu) {
		GamesSignInManager gsm = Platform.getSettings();
		gsm.addListener(this);
		final DataReader data = GamesSignInManager.achievementsHolder;
		EventEntry[] leaderboards;
		boolean showMainSettings = gsm.hasFlag(1);
		boolean achievementsAvail = gsm.hasFlag(3) && ((AchievementEntry[]) data.parsedData).length > 0;
		if (showMainSettings)
			addListButton(menu, this, 2, "Favorite");
		if (achievementsAvail)
			addListButton(menu, this, 5, Base.NLS("Achievements"));
		if (gsm.hasFlag(2)) {
			leaderboards = (EventEntry[]) data.extraData;
			// A single leaderboard packs its kind above the low byte: kind 5 gives (5 << 8) + 3 =
			// 1283, which onItemChosen splits back into code 3 and kind 5.
			if (leaderboards.length == 1)
				addListButton(menu, this, (leaderboards[0].kind << 8) + 3, Base.NLS("Leaderboards"));
			else if (leaderboards.length > 1)
				addListButton(menu, this, 4, Base.NLS("Leaderboards"));
		}
		if (gsm.hasFlag(7))
			addListButton(menu, this, 6, Base.NLS("Sign Out"));
		layoutMenu(menu);
	}
	@Override
	public final void buildContent(Container2 root) {
		GameApp.instance.createView(root, this, 1);
	}
	@Override
	public final void onItemChosen(int code) {
		GamesSignInManager gsm = Platform.getSettings();
		// Only the low byte selects the case, so packed codes such as 1283 still reach case 3.
		switch (code & 0xff) {
			case 2:
				BaseScreen.playClick();
				break;
			case 6:
				// Sign-out errors are logged, and the screen closes whether or not the account was
				// signed in.
				if (gsm.isSignedInAccount()) {
					try {
						gsm.signInClient.signOut();
						gsm.clearSignIn();
					} catch (Exception ex) {
						Platform.logError(ex);
					}
				}
				close();
				break;
			case 1:
				close();
				break;
			case 5:
				BaseScreen.playClick();
				gsm.loadParentsExtra();
				break;
			case 4:
				BaseScreen.playClick();
				gsm.loadAchievements();
				break;
			case 3: {
				BaseScreen.playClick();
				// the leaderboard kind travels in the bits above the item code
				final int kind = code >> 8;
				final EventEntry[] leaderboards = (EventEntry[]) GamesSignInManager.achievementsHolder.extraData;
				EventEntry entry = null;
				for (int i = 0; i < leaderboards.length; i++) {
					if (kind == leaderboards[i].kind) {
						entry = leaderboards[i];
						break;
					}
				}
				// An unmatched kind or a signed-out account ends the choice with no action.
				if (entry == null)
					break;
				String id = entry.eventId;
				if (!gsm.isSignedInAccount())
					break;
				try {
					HttpClient client = gsm.gamesClient;
					HttpRequest request = new HttpRequest();
					request.body = new RingQueue(id);
					request.requestCode = 6631;
					HttpFuture future = client.submit(0, request.build());
					// The request carries the entry's event id as its body; success and failure
					// each get a SignInResultCallback built with the manager and the tag 11 or 0.
					future.addOnSuccessListener(new SignInResultCallback(gsm, 11));
					future.addOnFailureListener(new SignInResultCallback(gsm, 0));
				} catch (Exception ex) {
					Platform.logError(ex);
				}
				break;
			}
		}
	}
	@Override
	public final void onResume() {
		var gsm = Platform.getSettings();
		gsm.removeListener(this);
	}
	@Override
	public final void handleEvent(int eventType, Object source, Object data) {
		if (source == overlayScreen) {
			close();
			return;
		}
		GamesSignInManager gsm = Platform.getSettings();
		if (source == gsm) {
			if (eventType == 1)
				close();
			return;
		}
		super.handleEvent(eventType, source, data);
	}
}
