/*
 * Per-show callback for a rewarded video. Its b override posts the holder's earned flag to the
 * consumer, clears the controller's videoRewardAd and loads the next one. Its e override only
 * clears the field.
 */
package ads;

import app.assets.AppUtils;

import j3.l_2;

class RewardCallback extends l_2 {
    /**
     * Transmet au consommateur si la récompense a été obtenue.
     *
     * @param consumer
     * @param holder
     */
    private static void deliverReward(AppUtils.Consumer consumer, AppUtils.Holder holder) {
        // This is true only if markRewardEarned ran during the show.
        consumer.accept((Boolean)holder.get());
    }

    final AdController controller;

    final AppUtils.Consumer consumer;

    final AppUtils.Holder holder;

    RewardCallback(AdController controller, AppUtils.Consumer consumer, AppUtils.Holder holder) {
        super();
        this.controller = controller;
        this.consumer = consumer;
        this.holder = holder;
    }

    @Override
    public void b() {
        AppUtils.postRunnable(() -> deliverReward(this.consumer, this.holder));
        this.controller.videoRewardAd = null;
        this.controller.loadVideoReward();
    }

    @Override
    public void e() {
        this.controller.videoRewardAd = null;
    }
}
