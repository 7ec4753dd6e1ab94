/*
 * Speaks text through a text-to-speech provider held in a static field, so any code can call
 * TextToSpeech without binding to this service. onStart fetches the provider from
 * TtsProviderFactory and initialises it with the application context, and onDestroy shuts it down.
 * TextToSpeech does nothing until the service has been started, because the provider stays null
 * until then.
 */
package tts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import exceptions.ExceptionManager;

import general.Registry;

import java.util.HashMap;

public class SpeakerServices extends Service
{
    static HashMap<String,String> mHashMap;
    Context context;

    private static TtsProviderFactory ttsProviderImpl;

    public SpeakerServices()
    {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        System.out.println("start services===========");
        context = this;
    }

    /**
     * Speech happens only when the provider exists, the text is non-null, and either the
     * "pref_notification_sounds" preference is on (it defaults to off) or forceSay is true. Any
     * failure, including one while reading preferences, is published and not rethrown.
     */
    public static void TextToSpeech(String Text, boolean forceSay)
    {
        try
        {
            boolean soundsEnabled = PreferenceManager.getDefaultSharedPreferences(Registry.GetInstance()).getBoolean("pref_notification_sounds", false);
            if (ttsProviderImpl != null && (soundsEnabled || forceSay))
                if(Text!=null)
                ttsProviderImpl.say(Text);
        } catch (Exception e)
        {
            ExceptionManager.Publish(e,SpeakerServices.class.getSimpleName(),"TextToSpeech");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStart(Intent intent, int startId)
    {

        try
        {
            // The static provider is replaced on each start and then initialised, so the shared
            // instance is ready before TextToSpeech can speak.
            ttsProviderImpl = TtsProviderFactory.getInstance();
            if(ttsProviderImpl!=null)
                ttsProviderImpl.init(this.getApplicationContext());
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e,getClass().getSimpleName(),"onStart");
        }
    }


    @Override
    public void onDestroy()
    {
        try
        {
            if (ttsProviderImpl != null)
                ttsProviderImpl.shutdown();
            // super.onDestroy runs only after shutdown succeeds; if shutdown throws, the exception
            // is published and the super call is skipped.
            super.onDestroy();
        }
        catch (Exception e)
        {
            ExceptionManager.Publish(e,getClass().getSimpleName(),"onDestroy");
        }
    }
}
