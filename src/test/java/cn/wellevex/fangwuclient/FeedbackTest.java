/*
 * Tests the feedback screen: on success the text is stored and the screen closes, empty text is
 * refused with nothing sent, and a stopped server gives the failure message.
 */
package cn.wellevex.fangwuclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

public class FeedbackTest extends ScreenTestBase {
    /**
     * Signs in, opens the screen, types the text and submits; the caller waits for the outcome.
     */
    CallbackActivity feedback(String text) throws Exception {
        signIn();
        CallbackActivity feedback = open(CallbackActivity.class, new Intent(app, CallbackActivity.class));
        feedback.edt_comment.setText(text);
        feedback.btn_submit.performClick();
        return feedback;
    }

    @Test
    public void feedbackIsStored() throws Exception {
        CallbackActivity feedback = feedback("希望增加周末服务");
        untilToast("反馈成功");
        assertEquals("希望增加周末服务", server.feedback().get(0).get("data"));
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void emptyFeedbackIsRefused() throws Exception {
        feedback("");
        untilToast("反馈内容不能为空");
        assertTrue(server.feedback().isEmpty());
    }

    @Test
    public void aServerThatCannotBeReachedIsReported() throws Exception {
        // No sign-in here: with the server stopped, LoadDataByService returns its fail reply, and
        // that reply's reason is the toast the test waits for.
        CallbackActivity feedback = open(CallbackActivity.class, new Intent(app, CallbackActivity.class));
        server.stop();
        feedback.edt_comment.setText("希望增加周末服务");
        feedback.btn_submit.performClick();
        untilToast("网络连接失败");
    }
}
