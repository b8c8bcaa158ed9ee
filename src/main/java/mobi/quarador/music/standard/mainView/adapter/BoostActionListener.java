/*
 * Handles boost callbacks for one adapter row. It shows or hides the activity's progress indicator
 * as a boost request starts, fails or is cancelled. On a status change it pushes the bean's
 * current star count to the activity and scrolls back to the row's position.
 */
package mobi.quarador.music.standard.mainView.adapter;

import java.util.HashMap;

import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;

public final class BoostActionListener implements ActionListener {
    final TutorialCommentAdapter adapter;
    final SuperStarBean bean;
    final int position;

    public BoostActionListener(TutorialCommentAdapter adapter, SuperStarBean bean, int position) {
        this.adapter = adapter;
        this.bean = bean;
        this.position = position;
    }

    @Override
    public final void onEvent(BoostEvent event, HashMap<String, Object> data) {
        switch (event) {
            case onCallApiStart:
                this.adapter.activity.showProgress(true);
                return;
            case onFail:
                // A failure whose data holds an "isNoCredit" key also redraws the whole list
                // first. With or without that key, control falls through into onCancel and hides
                // the progress indicator.
                if(data != null && data.containsKey("isNoCredit")) {
                    this.adapter.notifyDataSetChanged();
                }
            case onCancel:
                this.adapter.activity.showProgress(false);
                break;
            default:
                break;
        }

    }

    @Override
    public final void onStatusChanged(int status) {
        this.adapter.activity.setStarCount(this.bean.starCount);
        this.adapter.activity.scrollToItem(this.position);
        this.adapter.activity.showProgress(false);
    }
}
