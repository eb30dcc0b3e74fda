/*
 * Keeps named AudioNodes loaded from assets and plays them either as one-shot effects or as
 * looping music, where each track's own volume is scaled by the user's music setting. On each
 * update it reads the mute and volume settings through versioned references and applies any change
 * to every track that is not fading. It also steps the fades begun by stopAll until each track
 * reaches zero, is stopped and is forgotten. Looking up a name that was never registered throws.
 */
package zenratia.client.sound;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.audio.AudioData;
import com.jme3.audio.AudioNode;
import com.jme3.audio.AudioSource;
import com.simsilica.lemur.core.VersionedReference;

import java.util.HashMap;
import java.util.Map;

import zenratia.client.GameSettingsState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Sounds registered by name. Effects play at the effects volume, music
 *  loops at its own volume times the music volume; mute silences both.
 *  The volumes come from GameSettingsState's sliders (0 to 100).
 */
public class SoundState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(SoundState.class);

    public static final String LOADING_MUSIC = "Loading Music";

    private Map<String, AudioNode> sounds = new HashMap<>();
    /**
     * Music that is playing or has been started, mapped to its own volume before the music setting
     * scales it; applySettings reapplies volumes from these.
     */
    private Map<AudioNode, Float> music = new HashMap<>();
    /**
     * Music being faded out, mapped to the volume it loses per second.
     */
    private Map<AudioNode, Float> fading = new HashMap<>();

    private VersionedReference<Boolean> muteRef;
    private VersionedReference<Double> musicRef;
    private VersionedReference<Double> effectsRef;
    private boolean muted;
    /**
     * These defaults are used until the settings state is found and its references are read.
     */
    private float musicVolume = 0.5f;
    private float effectsVolume = 0.75f;

    public void registerSound( String name, String asset ) {
        AudioNode node = new AudioNode(getApplication().getAssetManager(), asset, AudioData.DataType.Buffer);
        node.setPositional(false);
        sounds.put(name, node);
    }

    public void playEffect( String name ) {
        AudioNode node = getSound(name);
        if( canPlay() ) {
            node.setVolume(muted ? 0 : effectsVolume);
            // playInstance lets several copies of the same effect overlap.
            node.playInstance();
        }
    }

    public void playMusic( String name, float volume ) {
        AudioNode node = getSound(name);
        // Playing a track again cancels any fade that stopAll started on it.
        fading.remove(node);
        music.put(node, volume);
        node.setLooping(true);
        node.setVolume(musicVolume(volume));
        if( canPlay() ) {
            node.play();
        }
    }

    public boolean isPlaying( String name ) {
        return getSound(name).getStatus() == AudioSource.Status.Playing;
    }

    /**
     *  Fades all music out over the given seconds, then stops it.
     */
    public void stopAll( float fadeSeconds ) {
        for( AudioNode node : music.keySet() ) {
            // The rate is volume per second: 0.5 over 2 seconds loses 0.25 a second. The 0.001
            // floor keeps a zero or negative time from dividing by zero, and such a track stops on
            // the next update instead.
            fading.put(node, node.getVolume() / Math.max(fadeSeconds, 0.001f));
        }
    }

    protected AudioNode getSound( String name ) {
        AudioNode node = sounds.get(name);
        if( node == null ) {
            throw new IllegalArgumentException("No sound registered as:" + name);
        }
        return node;
    }

    protected boolean canPlay() {
        // No audio renderer when running headless
        return getApplication().getAudioRenderer() != null;
    }

    protected float musicVolume( float volume ) {
        // For example, a track at 0.8 with the music slider at 50 gives 0.4.
        return muted ? 0 : volume * musicVolume;
    }

    @Override
    protected void initialize( Application app ) {
        registerSound(LOADING_MUSIC, "Sounds/Music/loading.ogg");
    }

    @Override
    protected void cleanup( Application app ) {
        for( AudioNode node : sounds.values() ) {
            if( canPlay() ) {
                node.stop();
            }
        }
    }

    @Override
    protected void onEnable() {
    }

    @Override
    protected void onDisable() {
    }

    @Override
    public void update( float tpf ) {
        // The settings state may be attached later or not be initialized yet, so the references
        // are made on the first frame it is ready. Calling update right after creating them clears
        // their pending change, so the next frame does not apply the settings again.
        if( muteRef == null ) {
            GameSettingsState settings = getState(GameSettingsState.class);
            if( settings == null || !settings.isInitialized() ) {
                return;
            }
            muteRef = settings.createMuteReference();
            musicRef = settings.createMusicVolumeReference();
            effectsRef = settings.createEffectsVolumeReference();
            muteRef.update();
            musicRef.update();
            effectsRef.update();
            applySettings();
        } else if( muteRef.update() | musicRef.update() | effectsRef.update() ) {
            applySettings();
        }

        // Iterating over a copy lets finished fades be removed from the map inside the loop.
        for( Map.Entry<AudioNode, Float> e : fading.entrySet().toArray(new Map.Entry[0]) ) {
            AudioNode node = e.getKey();
            float volume = node.getVolume() - e.getValue() * tpf;
            if( volume > 0 ) {
                node.setVolume(volume);
            } else {
                if( canPlay() ) {
                    node.stop();
                }
                fading.remove(node);
                music.remove(node);
            }
        }
    }

    protected void applySettings() {
        muted = muteRef.get();
        // A slider at 75 becomes 0.75.
        musicVolume = musicRef.get().floatValue() / 100;
        effectsVolume = effectsRef.get().floatValue() / 100;
        for( Map.Entry<AudioNode, Float> e : music.entrySet() ) {
            // Fading tracks keep their falling volume instead of jumping back to the setting.
            if( !fading.containsKey(e.getKey()) ) {
                e.getKey().setVolume(musicVolume(e.getValue()));
            }
        }
    }
}
