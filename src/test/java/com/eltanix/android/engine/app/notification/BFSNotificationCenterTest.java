/*
 * Checks the process-wide notification center. Publish hands an event name and up to two payload
 * values to every subscriber of that name, in the order they subscribed. Unsubscribe takes a
 * subscriber off one name or, when no name is given, off every name. Both tests use their own
 * "test." names on the shared instance.
 */
package com.eltanix.android.engine.app.notification;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BFSNotificationCenterTest {

    @Test
    public void publishReachesSubscribersInOrderUntilTheyUnsubscribe() {
        final List<String> got = new ArrayList<>();
        // This subscriber records all three arguments, so the expected list shows that publishing
        // with no payload delivers null for both object and parent.
        BFSNotificationSubscriber first = (event, object, parent) -> got.add("first " + event + " " + object + " " + parent);
        BFSNotificationSubscriber second = (event, object, parent) -> got.add("second " + event);
        BFSNotificationCenter center = BFSNotificationCenter.getInstance();
        center.subscribe("test.x", first);
        center.subscribe("test.x", second);
        center.subscribe("test.y", first);

        center.publish("test.x", 1, 2);
        center.publish("test.y");
        // Nothing subscribed to test.z, so this adds no entry.
        center.publish("test.z");
        // First now hears only test.y, so the publish of test.x with 3 below records just "second
        // test.x".
        center.unsubscribe("test.x", first);
        center.publish("test.x", 3);
        center.publish("test.y");
        center.unsubscribe(first);
        center.unsubscribe(second);
        center.publish("test.x");
        center.publish("test.y");

        assertEquals(asList("first test.x 1 2", "second test.x", "first test.y null null",
                "second test.x", "first test.y null null"), got);
    }

    @Test
    public void aSubscriberMayUnsubscribeItselfWhileItHearsAnEvent() {
        final List<String> got = new ArrayList<>();
        final BFSNotificationCenter center = BFSNotificationCenter.getInstance();
        center.subscribe("test.once", new BFSNotificationSubscriber() {
            public void onEvent(String event, Object object, Object parent) {
                // Unsubscribing inside onEvent does not disturb the delivery in progress. The
                // second publish then finds no subscriber, which leaves exactly one entry.
                center.unsubscribe(event, this);
                got.add(event);
            }
        });

        center.publish("test.once");
        center.publish("test.once");

        assertEquals(asList("test.once"), got);
    }
}
