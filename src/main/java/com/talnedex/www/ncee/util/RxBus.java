package com.talnedex.www.ncee.util;

import com.talnedex.www.ncee.entity.Event;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.HashMap;
import java.util.Map;

/**
 * The app-wide event bus. Events are delivered at once on the posting thread to everyone
 * subscribed at that moment. A sticky event is also kept, the latest one per class, and handed to
 * later sticky subscribers until removeAllStickyEvents.
 */
public class RxBus {
    private static volatile RxBus defaultInstance;

    private final Subject<Object> bus;
    private final Map<Class<?>, Object> stickyEvents;

    private RxBus() {
        bus = PublishSubject.create().toSerialized();
        stickyEvents = new HashMap<>();
    }

    public static RxBus getDefault() {
        if (defaultInstance == null) {
            synchronized (RxBus.class) {
                if (defaultInstance == null) {
                    defaultInstance = new RxBus();
                }
            }
        }
        return defaultInstance;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    /**
     * Keeps the event as the sticky one of its class, then posts it like post.
     */
    public void postSticky(Object event) {
        synchronized (stickyEvents) {
            stickyEvents.put(event.getClass(), event);
        }
        post(event);
    }

    /**
     * Emits the payload (getObject()) of each posted Event whose type equals type.
     */
    public <T> Observable<Object> toObservable(final String type, Class<T> eventType) {
        return bus.ofType(eventType)
                .filter(new Predicate<T>() {
                    @Override
                    public boolean test(T t) throws Exception {
                        return t instanceof Event && type.equals(((Event) t).getType());
                    }
                })
                .map(new Function<T, Object>() {
                    @Override
                    public Object apply(T t) throws Exception {
                        return ((Event) t).getObject();
                    }
                });
    }

    /**
     * Emits the events of eventType themselves: first the kept sticky one, if any, then every one
     * posted afterwards.
     */
    public <T> Observable<T> toObservableSticky(final Class<T> eventType) {
        synchronized (stickyEvents) {
            Observable<T> observable = bus.ofType(eventType);
            Object event = stickyEvents.get(eventType);
            if (event != null) {
                return observable.mergeWith(Observable.just(eventType.cast(event)));
            }
            return observable;
        }
    }

    public void removeAllStickyEvents() {
        synchronized (stickyEvents) {
            stickyEvents.clear();
        }
    }
}
