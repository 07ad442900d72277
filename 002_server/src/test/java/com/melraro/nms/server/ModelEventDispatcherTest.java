/*
 * Tests ModelEventDispatcher as a property-change listener on model entities. Entity updates are
 * held as pending changes, and a later updated(entity, key) call turns them into an event for the
 * listeners of a changed property. The first test follows managed and addInterfaces changes to
 * both listeners, then shows that a later batch with only removeInterfaces reaches neither, and
 * that a repeat flush reaches nobody. The second test shows that a Device and a DeviceResource
 * sharing id 3 keep their pending changes apart. Each test ends by calling clear() on its
 * dispatcher.
 */
package com.melraro.nms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melraro.nms.common.messaging.ModelEvent;
import com.melraro.nms.model.Device;
import com.melraro.nms.model.DeviceResource;
import com.melraro.nms.model.Interface;
import com.melraro.nms.model.NmsEntity;

import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Props set, add to and remove from their fields, and the dispatcher announces the change to the
 * listeners of the changed property.
 */
public class ModelEventDispatcherTest {

    @Test
    public void propsChangeTheEntityAndAreAnnounced() throws Exception {
        ModelEventDispatcher dispatcher = new ModelEventDispatcher();
        // Bounded queues collect what each listener hears; the test reads them with timed polls,
        // so delivery may happen on another thread.
        final BlockingQueue<ModelEvent> managed = new ArrayBlockingQueue<ModelEvent>(5);
        final BlockingQueue<ModelEvent> interfaces = new ArrayBlockingQueue<ModelEvent>(5);
        // Both changes fall in one batch, so this listener's event also carries the addInterfaces
        // change (checked below).
        dispatcher.addModelEventListener(Device.Prop.managed, new ModelEventListener() {
            public void modelEventReceived(NmsEntity entity, ModelEvent event) {
                managed.add(event);
            }
        });
        dispatcher.addModelEventListener(Device.Prop.addInterfaces, new ModelEventListener() {
            public void modelEventReceived(NmsEntity entity, ModelEvent event) {
                interfaces.add(event);
            }
        });
        Device device = new Device("127.0.0.1");
        // The id becomes the event's descriptor, asserted below as Long 7.
        device.setId(7);
        Interface iface = new Interface(1);
        // The dispatcher must be attached before the updates below, or they would leave no pending
        // changes to flush.
        device.addPropertyChangeListener(dispatcher);

        // Negating the current value makes this a real change, whatever the constructor's default
        // is.
        device.update(Device.Prop.managed, !device.isManaged());
        device.update(Device.Prop.addInterfaces, Collections.singletonList(iface));
        // Nothing is announced until this flush of the changes pending under the device's key.
        dispatcher.updated(device, device.getKey());
        assertTrue(device.getInterfaces().contains(iface));
        // Adding the interface also sets its back-reference to the device.
        assertSame(device, iface.getDevice());
        ModelEvent event = managed.poll(5, TimeUnit.SECONDS);
        assertEquals(ModelEvent.UPDATED, event.getType());
        // The event holds the new value, the one now read back from the device.
        assertEquals(device.isManaged(), event.getChange(Device.Prop.managed.name()));
        assertEquals(Long.valueOf(7), event.getDescriptor());
        assertTrue(event.getChangedFields().containsKey(Device.Prop.addInterfaces.name()));
        // Both listeners get the same batch, so their changed-field maps are equal.
        assertEquals(event.getChangedFields(), interfaces.poll(5, TimeUnit.SECONDS).getChangedFields());

        // The dispatcher is still attached here, so the removal is pending when the listener is
        // detached on the next line; the flush that follows still finds it.
        device.update(Device.Prop.removeInterfaces, Collections.singletonList(iface));
        device.removePropertyChangeListener(dispatcher);
        dispatcher.updated(device, device.getKey());
        assertFalse(device.getInterfaces().contains(iface));
        // only the listeners of a changed property hear of it, and each batch of changes once
        assertNull(managed.poll(200, TimeUnit.MILLISECONDS));
        // A second flush has nothing new pending. The addInterfaces queue stays empty both because
        // the earlier batch held only removeInterfaces and because this flush announces nothing.
        dispatcher.updated(device, device.getKey());
        assertNull(interfaces.poll(200, TimeUnit.MILLISECONDS));
        // Dispatcher state is cleared so the next test starts with none.
        dispatcher.clear();
    }

    /** Pending changes are kept by entity class and id: a device and a resource of one id keep theirs apart. */
    @Test
    public void changesOfEntitiesOfOneIdAreKeptApart() throws Exception {
        ModelEventDispatcher dispatcher = new ModelEventDispatcher();
        final BlockingQueue<NmsEntity> sensor = new ArrayBlockingQueue<NmsEntity>(5);
        // The lambda records which entity the event came with, so the assertion can tell the
        // resource from the device.
        dispatcher.addModelEventListener(DeviceResource.Prop.sensorAlertOpened, (entity, event) -> sensor.add(entity));
        Device device = new Device("127.0.0.1");
        // Both entities get id 3 on purpose; only their classes tell their pending changes apart.
        device.setId(3);
        DeviceResource resource = new DeviceResource("1", "fan", 0, DeviceResource.Type.FAN_SENSOR);
        resource.setId(3);
        device.addPropertyChangeListener(dispatcher);
        resource.addPropertyChangeListener(dispatcher);
        resource.update(DeviceResource.Prop.sensorAlertOpened, true);
        device.update(Device.Prop.managed, !device.isManaged());
        // Flushing the device must not carry the resource's sensorAlertOpened change, so the only
        // entity heard is the resource, after the next flush.
        dispatcher.updated(device, device.getKey());
        dispatcher.updated(resource, resource.getKey());
        assertSame(resource, sensor.poll(5, TimeUnit.SECONDS));
        // A second event would mean the change was announced under both keys.
        assertNull(sensor.poll(200, TimeUnit.MILLISECONDS));
        dispatcher.clear();
    }
}
