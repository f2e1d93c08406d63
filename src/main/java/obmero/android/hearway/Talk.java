/*
 * Queues text messages, each with a locale, and speaks them through Android TextToSpeech, creating
 * the engine on the first speakMessage. Messages wait in the queue until talkEnabled (set by
 * TalkEnable) and ttsActive (set once the engine initialises) are both true. processTheQueue then
 * hands them to the engine. The completion listener counts down pending utterances, and when none
 * remain it disables talking and calls talkDone(true), so each batch needs a new TalkEnable(…,
 * true). releaseTTS shuts the engine down and empties the queue.
 */
package obmero.android.hearway;

import android.app.Activity;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class Talk {

    public static final String ACTION_SPEAK = "eproject.develop.android.TalkActivity.SPEAK_NOW";
    public static final String TAG = "TAG";
    public TextToSpeech tts = null;

    /**
     * Set only in onInit, whatever the init status; until then processTheQueue speaks nothing.
     */
    boolean ttsActive = false;
    /**
     * Counts speak() calls not yet completed. Reaching 0 disables talk and calls talkDone(true).
     * Completions come on the engine's thread, so the count is atomic.
     */
    private final AtomicInteger pendingUtterances = new AtomicInteger();
    /**
     * Counts messages handed to the engine; it is read only for log output.
     */
    private int utteranceNumber = 0;
    private Activity myActivity;
    private boolean talkEnabled = false;
    private int processId = 0;
    private ConcurrentLinkedQueue<MSG> queue;

    public interface Callback{
        public void talkDone(boolean eom);
        public void talkStarted();
    }
    /**
     * talkDone is invoked from the completion listener, so it runs on whatever thread the engine
     * reports completions on.
     */
    private Callback cb=null;

    class MSG {
        public String text;
        public Locale locale;
        MSG(String txt,Locale loc){text=txt;locale=loc;};
    }


    public Talk(Context context,Callback callback) {
        // The context is cast to Activity, so passing any other Context throws ClassCastException.
        myActivity = (Activity) context;
        queue = new ConcurrentLinkedQueue<MSG>();
        cb=callback;
    }

    /**
     * Disabling only stops further draining; it does not stop speech already handed to the engine.
     */
    public void TalkEnable(int id, boolean on) {
        Log.d(TAG,"Talk.TalkEnable("+on+")");
        talkEnabled = on;
        processId = id;

        if( on )
        {
            processTheQueue(false);
        }
    }

    public void speakMessage(String msg,final Locale locale) {
        Log.d(TAG,"Talk.speakMessage("+msg+") ---- locale="+locale );
        // The message is queued first, so one sent while disabled or while the engine initialises
        // is spoken later, once both flags are true.
        queue.add(new MSG(msg,locale));
        if (tts == null) {
            ttsActive = false;
            // The engine initialises asynchronously. The first message's locale becomes its
            // starting language, and onInit drains the queue with flush, which discards anything
            // the engine was already speaking.
            tts = new TextToSpeech(myActivity, new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    Log.d(TAG, "in OnInitListener:OnInit().  status="+status);
                    ttsActive = true;
                    tts.setSpeechRate(0.8f);
                    tts.setLanguage(locale);
                    tts.setPitch(.7f);

                    // These availability checks for the UK, France and a Spanish locale only log
                    // their results.
                    if (TextToSpeech.LANG_AVAILABLE == tts.isLanguageAvailable(Locale.UK)) {
                        Log.d(TAG, "++++  UK LANG_AVAILABLE");
                    }
                    if (TextToSpeech.LANG_COUNTRY_AVAILABLE == tts.isLanguageAvailable(Locale.UK)) {
                        Log.d(TAG, "++++  UK LANG_COUNTRY_AVAILABLE");
                    }
                    if (TextToSpeech.LANG_AVAILABLE == tts.isLanguageAvailable(Locale.FRANCE)) {
                        Log.d(TAG, "++++  FRA LANG_AVAILABLE");
                    }
                    if (TextToSpeech.LANG_COUNTRY_AVAILABLE == tts.isLanguageAvailable(Locale.FRANCE)) {
                        Log.d(TAG, "++++  FRA LANG_COUNTRY_AVAILABLE");
                    }
                    if (TextToSpeech.LANG_AVAILABLE == tts.isLanguageAvailable(new Locale("spa", "ESP"))) {
                        Log.d(TAG, "++++  SPA LANG_AVAILABLE");
                    }
                    if (TextToSpeech.LANG_COUNTRY_AVAILABLE == tts.isLanguageAvailable(new Locale("spa", "ESP"))) {
                        Log.d(TAG, "++++  SPA LANG_COUNTRY_AVAILABLE");
                    }
                    int test = tts.isLanguageAvailable(locale);
                    Log.d(TAG, "++++  test" + String.valueOf(test));

                    int result = tts.setOnUtteranceCompletedListener(
                            new TextToSpeech.OnUtteranceCompletedListener() {
                                public void onUtteranceCompleted(String uttId) {
                                    Log.d(TAG, "Talk.utterance " + (utteranceNumber) + " completed ************ -" + uttId);
                                    int pending = pendingUtterances.decrementAndGet();
                                    Log.d(TAG, " still pending utterances: " + pending + "   still speaking? "+tts.isSpeaking());
                                    // Also fires if the count drops below zero, as it can after
                                    // releaseTTS resets it while utterances are still completing.
                                    if (pending <= 0) {
                                        talkEnabled = false;
                                        Log.d(TAG,"Talk:  calling Callback: 'talkDone()'");
                                        cb.talkDone(true);
                                    }
                                }
                            }
                    );
                    if (result != TextToSpeech.SUCCESS) {
                        Log.d(TAG, "failed to set UtteranceCompletedListener");
                    }
                    try {
                        processTheQueue(true);
                        Log.d(TAG, "speakMessage #" + (utteranceNumber) + " .. returned from 'speak'");
                    } catch (Exception ex) {
                        Log.d(TAG, "in speakMessage:  Exception ------" + ex.getMessage());
                    }
                }
            });
        } else {
            Log.d(TAG,"====>> re-use tts: "+msg);
            processTheQueue(false);
        }
    }


    protected void processTheQueue(boolean flush) {
        Log.d(TAG, "Talk.processTheQueue  Enabled?" + talkEnabled);
        // The size snapshot limits the loop to messages present on entry, so messages added
        // meanwhile wait for the next call.
        int countQ=queue.size();
        while( talkEnabled && ttsActive && --countQ>=0)
        {
            MSG msg= queue.poll();
            HashMap<String, String> params = new HashMap<String, String>();
            // The message text serves as the utterance id, so identical texts share an id;
            // completions are counted, not matched by id.
            params.put("utteranceId", msg.text);
            // Counting before speak ensures a fast completion cannot arrive before its own
            // increment.
            pendingUtterances.incrementAndGet();
            ++utteranceNumber;
            Log.d(TAG, "Google Talk now : ***************** " + msg.text);
            tts.setLanguage(msg.locale);
            tts.speak(msg.text, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, params);
            // Only the first message of a flushing drain uses QUEUE_FLUSH; later messages are
            // appended behind it.
            flush=false;
        }
        boolean b=queue.isEmpty();
        Log.d(TAG, "Talk.processTheQueue is done.   Empty="+b);
    }

    /**
     * Drops queued messages, and the count of spoken ones, which a shut-down engine may never
     * complete. The next speakMessage creates and initialises a new engine.
     */
    public void releaseTTS() {
        Log.d(TAG,"Talk.releaseTTS()");
        try {
            // With no engine, the queue and pending count are left untouched.
            if (tts != null) {
                tts.stop();
                tts.shutdown();
                tts = null;
                queue.clear();
                pendingUtterances.set(0);
            }
        }catch(Exception e){
            Log.d(TAG,"releaseTTS exception: "+e.getMessage());
        }
    }
}
