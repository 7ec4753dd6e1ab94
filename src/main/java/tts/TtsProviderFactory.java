/*
 * Keeps one process-wide TextToSpeech engine behind a lazily created singleton. init must be
 * called with a Context before say does anything. The engine reports readiness later through
 * onInit, and say drops text until then or after a failed start. shutdown releases the engine and
 * clears both fields, so a later init builds a new one.
 */
package tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import exceptions.ExceptionManager;

/** Text-to-speech over the platform engine (android.speech.tts.TextToSpeech). */
public class TtsProviderFactory implements TextToSpeech.OnInitListener {

    private static TtsProviderFactory instance;
    private TextToSpeech textToSpeech;
    private boolean ready = false;

    public static synchronized TtsProviderFactory getInstance() {
        if (instance == null)
            instance = new TtsProviderFactory();
        return instance;
    }

    public void init(Context context) {
        if (textToSpeech == null)
            textToSpeech = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
    }

    public void say(String text) {
        try {
            // QUEUE_ADD plays after any speech still queued; the text's hash is the utterance id,
            // so equal texts share one id.
            if (textToSpeech != null && ready)
                textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, String.valueOf(text.hashCode()));
        } catch (Exception ex) {
            ExceptionManager.Publish(ex, getClass().getSimpleName(), "say");
        }
    }

    public void shutdown() {
        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
            ready = false;
        }
    }
}
