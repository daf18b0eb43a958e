/*
 * Runs banner, full-screen, app-open and rewarded ads for one activity, working through string
 * keys in the shared DataStore. The constructor stores hooks under keys such as BannerInitTop and
 * OpenAdInit and then starts the consent request. Every loader first checks canRequestAds, so
 * nothing loads until consentInfo is assigned and allows ads. Each ad kind follows the same cycle:
 * a guarded load sets a *_loading flag, and the load callbacks clear it and then either keep the
 * ad in its field or call scheduleReload. The ad's own callbacks null the field and may start the
 * next load. Show paths post their work to the UI thread.
 */
package ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.MobileAds;

import app.R;
import app.assets.AppUtils;
import app.assets.DataStore;

import e4.b_2;
import e4.c_2;

import g5.e_2;
import g5.f;

import j3.d_2;
import j3.g;
import j3.h_2;
import j3.l_2;
import j3.m_2;

import l3.a_2;

public class AdController implements Application.ActivityLifecycleCallbacks {
	private final Activity activity;
	/**
	 * Bloc d'annonces
	 */
	private final FrameLayout container;
	/**
	 * Bandeau de pub
	 */
	private j3.i_2 bannerView;
	/**
	 * Activité courrante
	 */
	private Activity currentActivity;
	/**
	 * Ouverture de l'application
	 */
	private a_2 openAd;
	/**
	 * Pub plein écran
	 */
	private w3.a_2 fullScreenAd;
	/**
	 * Package-private so RewardCallback can clear it once a shown video finishes.
	 */
	c_2 videoRewardAd;
	/**
	 * Consentement de collecte de données
	 */
	private g5.c_2 consentInfo;
	/**
	 * Temps dernière pub fullScreen
	 */
	private long lastFullScreenTime;
	/**
	 * Temps dernière pub openAd
	 */
	private long lastOpenAdTime = System.currentTimeMillis();
	/**
	 * Read once at construction, with a default of false. Its only effect here is adding the test
	 * device settings to the consent request.
	 */
	private final boolean testMode = (boolean) DataStore.instance.getWithDefault("android_test", false);
	/**
	 * Base names used by scheduleReload. The key itself switches retries on or off, and the
	 * _delay, _limit and _count suffixes hold the retry settings and the attempt counter.
	 */
	private final String reloadOpenAdKey = "reloadOpenAd";
	private final String reloadFullScreenKey = "reloadFullScreen";
	private final String reloadVideoRewardKey = "reloadVideoReward";

	/**
	 * Registers the ad callbacks and starts the consent request.
	 *
	 * @param activity  active Android activity
	 * @param container banner parent layout
	 */
	public AdController(final Activity activity, final FrameLayout container) {
		this.activity = activity;
		this.container = container;
		// From here on, the lifecycle callbacks below keep currentActivity pointing at the last
		// activity started or resumed.
		activity.getApplication().registerActivityLifecycleCallbacks(this);
		registerBannerCallbacks();
		// After construction only these init hooks and the banner hooks exist. The show hooks are
		// added later by setupOpenAd, setupFullScreen and setupVideoReward.
		DataStore.instance.SetRun("OpenAdInit", () -> initOpenAd(activity));
		DataStore.instance.SetRun("FullScreenInit", () -> initFullScreen(activity));
		DataStore.instance.SetRun("VideoRewardInit", () -> initVideoReward(activity));
		initConsent();
	}

	/**
	 * BannerInit ends here, and the only thing it does is remove the BannerInitBot entry from
	 * DataStore.
	 */
	private static void triggerBannerBottomInit() {
		DataStore.instance.remove("BannerInitBot");
	}

	/**
	 * Each init hook posts its setup to the UI thread, whichever thread runs the hook.
	 */
	private void initOpenAd(Activity activity) {
		activity.runOnUiThread(this::setupOpenAd);
	}

	private void initFullScreen(Activity activity) {
		activity.runOnUiThread(this::setupFullScreen);
	}

	private void initVideoReward(Activity activity) {
		activity.runOnUiThread(this::setupVideoReward);
	}

	/**
	 * Prépare le callback de demande de consentement.
	 */
	private void initConsent() {
		g5.d_2.a_2 paramsBuilder = new g5.d_2.a_2();
		if (testMode) {
			paramsBuilder.b(createTestDeviceConfig());
		}
		g5.d_2 params = paramsBuilder
				.c(false)
				.a();
		// Both outcomes end in onConsentDone. Success goes through requestConsentUpdate and then
		// onConsentUpdated, and failure goes through onConsentFailed.
		consentInfo = f.a(activity);
		consentInfo.a(activity, params, this::requestConsentUpdate, this::onConsentFailed);
	}

	private void onConsentDone() {
		// MobileAds is started on a new background thread, and only when ads may be requested.
		// RequestConsent_Done is set to true in every case, including refusal or error.
		if (canRequestAds()) {
			new Thread(this::initMobileAds).start();
		}
		DataStore.instance.XPut_RunEvent("RequestConsent_Done", true);
	}

	private void onConsentUpdated(e_2 formError) {
		// formError may be null when the update succeeded, and it is only printed.
		if (formError != null) {
			System.out.println(String.format("%s: %s", formError.a(), formError.b()));
		}
		onConsentDone();
	}

	private void requestConsentUpdate() {
		f.b(activity, this::onConsentUpdated);
	}

	private void onConsentFailed(e_2 formError) {
		System.out.println(String.format("%s: %s", formError.a(), formError.b()));
		onConsentDone();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		currentActivity = activity;
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}


	/**
	 * Builds the consent debug settings, which initConsent adds only in test mode.
	 */
	private g5.a_2 createTestDeviceConfig() {
		return new g5.a_2.a_3(activity)
				.c(1)
				.a("B3EEABB8EE11C2BE770B684D95219ECB")
				.b();
	}

	/**
	 * Initialise l'objet Google pub.
	 */
	private void initMobileAds() {
		MobileAds.a(activity);
	}

	/**
	 * Charge une bannière en bas de l'écran.
	 */
	private void initBannerBottom() {
		activity.runOnUiThread(this::loadBannerBottom);
	}

	private void initBannerTop() {
		activity.runOnUiThread(this::loadBannerTop);
	}

	private void loadBannerTop() {
		loadBanner(RelativeLayout.ALIGN_PARENT_TOP);
	}

	private void loadBannerBottom() {
		loadBanner(RelativeLayout.ALIGN_PARENT_BOTTOM);
	}

	/**
	 * The bannerView == null check creates the banner once, so the first of BannerInitTop or
	 * BannerInitBot decides its position and later calls do nothing. The banner sits in a new
	 * RelativeLayout added to container, centred with -1 (RelativeLayout.TRUE) plus the chosen top
	 * or bottom rule.
	 */
	private void loadBanner(int layoutGravity) {
		if (!canRequestAds()) {
			return;
		}
		if (DataStore.getConverted("banner", true) && bannerView == null) {
			bannerView = new j3.i_2(activity);
			bannerView.setAdSize(h_2.j);
			bannerView.setAdUnitId(activity.getString(R.string.ad_unit_id_banner));
			bannerView.setAdListener(new d_2() {
				@Override
				public void h() {
					// After loading, the stored banner_visible flag (default false) is applied.
					// The banner therefore stays GONE until BannerShow sets it true, even if that
					// happened before the banner existed.
					updateBannerVisibility((boolean) DataStore.instance.getWithDefault("banner_visible", false));
					DataStore.trackEvent("banner_load_success");
				}

				@Override
				public void e(m_2 adError) {
					DataStore.trackEvent("banner_load_failed");
				}
			});
			RelativeLayout layout = new RelativeLayout(activity);
			container.addView(layout);
			RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			adParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			adParams.addRule(layoutGravity);
			layout.addView(bannerView, adParams);
			bannerView.b(new g.a_2().g());
			DataStore.trackEvent("banner_load");
		}
	}

	/**
	 * Modifie la visibilité de la bannière.
	 *
	 * @param isShow true pour afficher, false sinon
	 */
	private void updateBannerVisibility(boolean isShow) {
		// The flag is stored before the null check, so a show or hide requested before creation is
		// applied by the load callback.
		DataStore.instance.XPut("banner_visible", isShow);
		if (bannerView == null) {
			return;
		}
		activity.runOnUiThread(() -> setBannerVisible(isShow));
	}

	/**
	 * Masque/Affiche la bannière de publicité.
	 *
	 * @param isShow état de la visibilité
	 */
	private void setBannerVisible(boolean isShow) {
		bannerView.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	private void showBanner() {
		setBannerShown(true);
	}

	private void hideBanner() {
		setBannerShown(false);
	}

	private void setBannerShown(boolean isShow) {
		updateBannerVisibility(isShow);
		DataStore.trackEvent(isShow ? "banner_show" : "banner_hide");
	}

	/**
	 * Initialisation publicité plein écran
	 */
	private void setupFullScreen() {
		DataStore.instance.SetRun("FullScreenShow", this::tryShowFullScreen);
		loadFullScreenAd();
	}

	/**
	 * Charge une publicité plein écran
	 */
	private void loadFullScreenAd() {
		// Returns early in four cases: ads are not allowed, the fullscreen switch is off, a load
		// is already in progress, or an ad is already held. The fullscreen_loading flag is what
		// stops overlapping requests.
		if (!canRequestAds() || !DataStore.getConverted("fullscreen", true) ||
				(boolean) DataStore.instance.getWithDefault("fullscreen_loading", false) || fullScreenAd != null) {
			return;
		}
		DataStore.instance.XPut("fullscreen_loading", true);
		g request = new g.a_2().g();
		w3.a_2.b(activity, activity.getString(R.string.ad_unit_id_fullscreen), request, new w3.b_2() {
			@Override
			public void a(m_2 adError) {
				fullScreenAd = null;
				DataStore.instance.XPut("fullscreen_loading", false);
				DataStore.trackEvent("fullscreen_load_failed");
				// this::retry refers to the anonymous class's own retry, which loads again.
				scheduleReload(reloadFullScreenKey, this::retry);
			}

			@Override
			public void b(w3.a_2 interstitialAd) {
				fullScreenAd = interstitialAd;
				// Only b starts the next load. After c or e the field is just cleared, and a later
				// isFullScreenReady call starts the next load.
				fullScreenAd.c(new l_2() {
					@Override
					public void b() {
						fullScreenAd = null;
						loadFullScreenAd();
					}

					@Override
					public void c(j3.b_2 adError) {
						fullScreenAd = null;
					}

					@Override
					public void e() {
						fullScreenAd = null;
					}
				});
				DataStore.instance.XPut("fullscreen_loading", false);
				DataStore.trackEvent("fullscreen_load_success");
				// Resetting the counter gives a later failure the full number of retries again.
				DataStore.instance.XPut(reloadFullScreenKey + "_count", 0);
			}

			private void retry() {
				loadFullScreenAd();
			}
		});
		DataStore.trackEvent("fullscreen_load");
	}

	/**
	 * Tente d'afficher une publicité plein écran
	 */
	private void tryShowFullScreen() {
		// fullscreenTime is in seconds, so the default 80 gives 80000 ms. lastFullScreenTime
		// starts at 0, so the first call always passes this check.
		int cooldown = DataStore.getConverted("fullscreenTime", 80) * 1000;
		if (System.currentTimeMillis() - lastFullScreenTime < cooldown) {
			return;
		}
		// When no ad is held, isFullScreenReady starts a load and nothing is shown on this call.
		if (isFullScreenReady()) {
			activity.runOnUiThread(this::showFullScreenAd);
		}
	}

	/**
	 * Affiche une publicité pleine page.
	 */
	private void showFullScreenAd() {
		fullScreenAd.e(activity);
		// The cooldown for the next show starts at this timestamp.
		lastFullScreenTime = System.currentTimeMillis();
		DataStore.trackEvent("fullscreen_show");
	}

	/**
	 * Enregistre les callbacks de la publicité à l'ouverture et la charge.
	 */
	private void setupOpenAd() {
		DataStore.instance.SetRun("OpenAdShow", this::showOpenAdOnUi);
		DataStore.instance.SetRun("OpenAdShow_Resume", this::resumeOpenAd);
		DataStore.instance.SetRun("OpenAdShow_Off", this::markOpenAdShown);
		loadOpenAd();
	}

	private void showOpenAdOnUi() {
		activity.runOnUiThread(this::showOpenAd);
	}

	private void resumeOpenAd() {
		// last_openAd is in seconds, so the default 60 gives 60000 ms. The time is measured from
		// the last show or markOpenAdShown, or from construction, since lastOpenAdTime is set
		// then. Only after the cooldown is OpenAdShow removed from DataStore.
		long cooldown = DataStore.getConverted("last_openAd", 60) * 1000;
		if (System.currentTimeMillis() - lastOpenAdTime < cooldown) {
			return;
		}
		DataStore.instance.remove("OpenAdShow");
	}

	private void markOpenAdShown() {
		lastOpenAdTime = System.currentTimeMillis();
	}

	/**
	 * Charge une publicité à l'ouverture de l'application.
	 */
	private void loadOpenAd() {
		// Uses the same four-part guard as loadFullScreenAd, with openAd_loading preventing
		// overlapping loads.
		if (!canRequestAds() || !DataStore.getConverted("openAd", true) || (boolean) DataStore.instance.getWithDefault("openAd_loading", false) || openAd != null) {
			return;
		}

		DataStore.instance.XPut("openAd_loading", true);
		g request = new g.a_2().g();
		a_2.b(
				activity,
				activity.getString(R.string.ad_unit_id_open),
				request,
				activity.getRequestedOrientation(),
				new a_2.a_3() {
					@Override
					public void b(a_2 ad) {
						DataStore.instance.XPut("openAd_loading", false);
						onOpenAdLoaded(ad);
						DataStore.trackEvent("openAd_load_success");
						DataStore.instance.XPut(reloadOpenAdKey + "_count", 0);
					}

					@Override
					public void a(m_2 adError) {
						DataStore.instance.XPut("openAd_loading", false);
						DataStore.trackEvent("openAd_load_failed");
						scheduleReload(reloadOpenAdKey, this::retry);
					}

					private void retry() {
						loadOpenAd();
					}
				});
		DataStore.trackEvent("openAd_load");
	}

	private void onOpenAdLoaded(a_2 ad) {
		openAd = ad;
		// b and c clear the field and start the next load, while e only clears it.
		openAd.c(new l_2() {
			@Override
			public void b() {
				openAd = null;
				loadOpenAd();
			}

			@Override
			public void c(j3.b_2 adError) {
				openAd = null;
				loadOpenAd();
			}

			@Override
			public void e() {
				openAd = null;
			}
		});
	}

	/**
	 * Affiche la publicité à l'ouverture, ou la charge si elle n'est pas prête.
	 */
	private void showOpenAd() {
		// When no ad is held, a load starts and nothing is shown this time. Otherwise the ad goes
		// to currentActivity, which can differ from activity.
		if (openAd == null) {
			AppUtils.runSafely(this::loadOpenAd);
		} else {
			openAd.d(currentActivity);
			// Also restarts the cooldown that resumeOpenAd checks.
			lastOpenAdTime = System.currentTimeMillis();
			DataStore.trackEvent("openAd_show");
		}
	}

	/**
	 * Publicité récompensée
	 */
	private void setupVideoReward() {
		// IsVideoRewardReady holds a callable that answers readiness. VideoRewardShow receives a
		// consumer that is told whether the reward was earned.
		DataStore.instance.XPut("IsVideoRewardReady", (AppUtils.ResultAction<Boolean>) this::isVideoRewardReady);
		DataStore.instance.addDataListener("VideoRewardShow", (AppUtils.Consumer<AppUtils.Consumer>)(this::showVideoRewardOnUi));
		loadVideoReward();
	}

	private void showVideoRewardOnUi(AppUtils.Consumer<Boolean> consumer) {
		activity.runOnUiThread(() -> showVideoReward(consumer));
	}
	/**
	 * Charge une vidéo récompensée
	 */
	final void loadVideoReward() {
		// Uses the same guard pattern, with videoReward_loading preventing overlapping loads.
		if (!canRequestAds() || !DataStore.getConverted("videoReward", true) || (boolean) DataStore.instance.getWithDefault("videoReward_loading", false) || videoRewardAd != null) {
			return;
		}
		DataStore.instance.XPut("videoReward_loading", true);
		g request = new g.a_2().g();
		c_2.b(activity, activity.getString(R.string.ad_unit_id_videoReward), request, new e4.d_2() {
			@Override
			public void b(c_2 rewardedAd) {
				DataStore.instance.XPut("videoReward_loading", false);
				videoRewardAd = rewardedAd;
				DataStore.trackEvent("videoReward_load_success");
				DataStore.instance.XPut(reloadVideoRewardKey + "_count", 0);
			}

			@Override
			public void a(m_2 adError) {
				DataStore.instance.XPut("videoReward_loading", false);
				videoRewardAd = null;
				DataStore.trackEvent("videoReward_load_failed");
				scheduleReload(reloadVideoRewardKey, this::retry);
			}

			private void retry() {
				loadVideoReward();
			}
		});
		DataStore.trackEvent("videoReward_load");
	}

	/**
	 * Indique si la vidéo récompensée est prête
	 *
	 * @return true si affichable
	 */
	private boolean isVideoRewardReady() {
		if (videoRewardAd == null) {
			// A false answer also starts a load, so a later query can return true.
			activity.runOnUiThread(this::loadVideoReward);
			return false;
		}
		return true;
	}

	/**
	 * Affiche une vidéo en acceptant l'obtention de reward si l'utilisateur regarde jusqu'à la fin.
	 */
	private void showVideoReward(final AppUtils.Consumer consumer) {
		// A new holder starts false for each show, and only markRewardEarned sets it true.
		// RewardCallback later hands the value to consumer, so consumer gets false when the video
		// closes without the reward.
		final AppUtils.Holder holder = new AppUtils.Holder(false);
		videoRewardAd.c(new RewardCallback(this, consumer, holder));
		videoRewardAd.d(activity, rewardItem -> markRewardEarned(holder, rewardItem));
		DataStore.trackEvent("videoReward_show");
	}

	private static void markRewardEarned(AppUtils.Holder holder, b_2 rewardItem) {
		holder.set(true);
	}

	private void runOnUi(Runnable runnable) {
		activity.runOnUiThread(runnable);
	}

	/**
	 * This is false until initConsent has assigned consentInfo.
	 */
	private boolean canRequestAds() {
		return consentInfo != null && consentInfo.b();
	}

	/**
	 * Worked example with the defaults (delay 5, limit 3). Failures 1 to 3 store counts 1 to 3,
	 * log events such as reloadFullScreen_1, and post the runnable to the UI thread after the
	 * delay. The fourth failure computes 4 > 3 and stops without storing, so retries resume only
	 * after a success resets the count to 0.
	 */
	private void scheduleReload(String key, Runnable runnable) {
		if (!DataStore.getConverted(key, true)) {
			return;
		}
		float delay = DataStore.getConverted(key + "_delay", 5F);
		int limit = DataStore.getConverted(key + "_limit", 3);
		int count = (int) DataStore.instance.getWithDefault(key + "_count", 0) + 1;
		if (count > limit) {
			return;
		}
		DataStore.trackEvent(key + "_" + count);
		DataStore.instance.XPut(key + "_count", count);
		AppUtils.scheduleTask(() -> runOnUi(runnable), delay);
	}

	private boolean isFullScreenReady() {
		if (fullScreenAd != null) {
			return true;
		}
		// Starts a load on the UI thread and reports not ready for this call.
		activity.runOnUiThread(this::loadFullScreenAd);
		return false;
	}

	private void registerBannerCallbacks() {
		DataStore.instance.SetRun("BannerInitTop", this::initBannerTop);
		DataStore.instance.SetRun("BannerInitBot", this::initBannerBottom);
		DataStore.instance.SetRun("BannerInit", AdController::triggerBannerBottomInit);
		DataStore.instance.SetRun("BannerShow", this::showBanner);
		DataStore.instance.SetRun("BannerHide", this::hideBanner);
	}
}
