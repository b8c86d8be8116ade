/*
 * Keeps one shared registry that maps each event type to a set of listeners, and delivers an event
 * to the set registered for the given type. Listeners are added per type but removed from every
 * type at once. fireEvent hands each listener of the chosen type the type, the source object and
 * the EOSEvent. The single instance is built when the class loads, and all callers share its map.
 */
package com.fenrovex.eos;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;

/**
* EOSイベントディスパッチ.
* リスナーはこのクラスを使用してカメライベントを受信する。
* 
*/
public class EOSEventBroadcaster {

    // シングルトン
    private static EOSEventBroadcaster sInstance;

    /**
     * Holds one set per event type, created on the first add for that type. A type nobody has
     * registered for has no entry at all.
     */
    private EnumMap<EOSEvent.EventType, HashSet<EOSEventListener>> mListeners;

    private EOSEventBroadcaster()
    {
        mListeners = new EnumMap<EOSEvent.EventType, HashSet<EOSEventListener>>(EOSEvent.EventType.class);
        
    }

    // ###################
    // Singlton GET
    // ###################
    static {
        // The instance is built in the static initializer, which is the only caller of the private
        // constructor, so getInstance never returns null.
        sInstance= new EOSEventBroadcaster();
    }

    /**
    * インスタンスを取得する.
    * @return EOSEventBroadcaster
    */
    public static EOSEventBroadcaster getInstance() {
        return sInstance;
    }

    /**
    * EOSEventListenerを追加する.
    * @param inEventType : イベントタイプ
    * @param inEventListener : EOSEventListener
    */
    public void addEventListener(EOSEvent.EventType inEventType, EOSEventListener inEventListener)
    {
        HashSet<EOSEventListener> _Listener =  mListeners.get(inEventType);
        // A second add of the same listener for the same type changes nothing, because the set
        // keeps one copy.
        if(_Listener != null)
        {
            if(!(_Listener.contains(inEventListener)))
                _Listener.add(inEventListener);
        }
        else
        {
            // This is the first listener for this type, so its set is created here and stored.
            HashSet<EOSEventListener> _NewPool = new HashSet<EOSEventListener>();
            _NewPool.add(inEventListener);

            mListeners.put(inEventType,_NewPool);
        }

    }

    /**
    * EOSEventListenerを削除する.
    * @param inEventListener : EOSEventListener
    */
    public void removeEventListener(EOSEventListener inEventListener)
    {
        Iterator<EOSEvent.EventType> it = mListeners.keySet().iterator();

        while(it.hasNext())
        {
            EOSEvent.EventType type = it.next();

            HashSet<EOSEventListener> _Listener =  mListeners.get(type);
            // Sets emptied here stay in the map, so a later fireEvent for that type finds an empty
            // set and calls no one.
            _Listener.remove(inEventListener);
        }
    }

    /**
    * 全ての EOSEventListenerを削除する
    */
    public void removeAllEventListener()
    {
        mListeners.clear();
    }

    /**
    * イベントを発生させる .
    * @param inEventType : イベントタイプ
    * @param inObject : イベントの発生元
    * @param inEvent : イベント
    */
    public void fireEvent(EOSEvent.EventType inEventType, Object inObject, EOSEvent inEvent)
    {
        HashSet<EOSEventListener> _Listener =  mListeners.get(inEventType);
        if(_Listener != null)
        {
           // The loop runs over a copy, so a listener can add or remove listeners inside
           // handleEvent without a ConcurrentModificationException; such changes take effect from
           // the next fireEvent. Call order follows HashSet iteration, not the order of
           // registration.
           HashSet<EOSEventListener> _clone = (HashSet<EOSEventListener>) _Listener.clone();
            for(EOSEventListener _EventListener:_clone)
            {
                _EventListener.handleEvent(inEventType,inObject,inEvent);
            }

        }
    }
}
