package com.pelbera.digitalhealth.novopen.sdk.manager;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelbera.digitalhealth.novopen.sdk.Manager;
import com.pelbera.digitalhealth.novopen.sdk.SdkError;
import com.pelbera.digitalhealth.novopen.sdk.SdkModel;
import com.pelbera.digitalhealth.novopen.sdk.SdkModelConsumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

    private final List<SdkModel> models = new CopyOnWriteArrayList<>();
    private final List<SdkError> errors = new CopyOnWriteArrayList<>();

    private final SdkModelConsumer subscriber = new SdkModelConsumer() {
        @Override
        public void accept(SdkModel model) {
            models.add(model);
        }

        @Override
        public void onError(SdkError error) {
            errors.add(error);
        }
    };

    /** Runs the main looper until a model delivered to the subscriber matches. */
    private SdkModel await(Predicate<SdkModel> wanted) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (SdkModel model : models) {
                if (wanted.test(model)) {
                    return model;
                }
            }
            Thread.sleep(10);
        }
        fail("no such model; got " + models.size() + " models, errors " + errors);
        return null;
    }

    @Test
    public void subscriberSeesStoredPensLoadedThenStorageDeleted() throws Exception {
        Manager manager = ManagerFactory.getManager(RuntimeEnvironment.getApplication());
        manager.subscribe(subscriber);

        SdkModel loaded = await(model -> model.isInitialized()
                && model.getLatestAction() == SdkModel.Action.REGISTERED_NOVO_PENS_LOADED);
        assertTrue(loaded.getRegisteredNovoPens().isEmpty());

        manager.deleteAll();
        SdkModel deleted = await(model -> model.getLatestAction() == SdkModel.Action.STORAGE_DELETED);
        assertTrue(deleted.getRegisteredNovoPens().isEmpty());
        assertTrue(errors.isEmpty());
        manager.unsubscribe(subscriber);
    }
}
