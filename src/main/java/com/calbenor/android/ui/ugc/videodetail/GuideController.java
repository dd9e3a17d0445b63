/*
 * Decides whether a video-detail guide may run and records guide state in GuideStateManager. A
 * guide runs at most once until reset. tryShowGuide refuses to run while a guide has already run
 * or guides are suppressed. For every state except 5 it passes the state code to applyGuideSetting
 * to check and store it. It then sets its flags and calls the callback. reset clears all three
 * flags, so the next tryShowGuide can fire again.
 */
package com.calbenor.android.ui.ugc.videodetail;

import com.calbenor.android.manager.GuideStateManager;
import com.calbenor.android.ui.ugc.videodetail.comment.IVideoDetailGuideCallback;

public class GuideController {
    private boolean guideShown;
    private boolean guideSuppressed;
    private boolean doubleLikeShown;

    public boolean isGuideShown() {
        return guideShown;
    }

    public void setGuideSuppressed(boolean guideSuppressed) {
        this.guideSuppressed = guideSuppressed;
    }

    public boolean isDoubleLikeShown() {
        return doubleLikeShown;
    }

    public void tryShowGuide(int state, IVideoDetailGuideCallback callback) {

        // guideShown stays true after the first successful call, so later calls return here until
        // reset() or a new controller.
        if(guideShown || guideSuppressed){
            return;
        }

        // State 5 is accepted without calling applyGuideSetting, so nothing is written to
        // GuideStateManager for it here. Any other code is checked: 2 gives true, while 7 hits the
        // default branch and gives false.
        boolean guide = (state == 5)
                ? true : applyGuideSetting(state, true);

        // applyGuideSetting has already run above even when callback is null. In that case the
        // stored state may change while no guide is shown.
        boolean confirmed = (callback != null && guide);

        if (confirmed) {
            guideShown = true;
            if (state == 5) {
                doubleLikeShown = true;
            }
            callback.performGuide();
        }
    }

    /**
     * Returns true for codes 1 to 5 and false for any other code. For each known code it writes
     * the passed value only when it equals that guide's current shouldShow result.
     */
    public boolean applyGuideSetting(int state, boolean guideShown){

        boolean followGuideSuppressed = false;
        switch (state) {
            case 1:
                if(guideShown == GuideStateManager.shouldShowPlayerGuide()){
                    GuideStateManager.setPlayerGuideShown(guideShown);
                }
                break;
            case 2:
                if(guideShown == GuideStateManager.shouldShowCommentGuide()){
                    GuideStateManager.setCommentGuideShown(guideShown);
                }
                break;
            case 3:
                // The follow guide counts as pending only when both the follow and follow-again
                // guides should show. Its flag is written when the passed value equals that
                // combined result.
                if (GuideStateManager.shouldShowFollowGuide() && GuideStateManager.shouldShowFollowAgainGuide()) {
                    followGuideSuppressed = true;
                }
                if(guideShown == followGuideSuppressed){
                    GuideStateManager.setFollowGuideShown(guideShown);
                }
                break;
            case 4:
                if(guideShown == GuideStateManager.shouldShowFollowAgainGuide()){
                    GuideStateManager.setFollowAgainGuideShown(guideShown);
                }
                break;
            case 5:
                if(guideShown == GuideStateManager.shouldShowLikeGuide()){
                    GuideStateManager.setLikeGuideShown(guideShown);
                }
                break;
            default:
                return false;
        }

        return true;
    }

    public void reset(){
        guideShown = false;
        guideSuppressed = false;
        doubleLikeShown = false;
    }
}
