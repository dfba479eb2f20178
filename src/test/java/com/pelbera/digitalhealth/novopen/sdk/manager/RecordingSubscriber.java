package com.pelbera.digitalhealth.novopen.sdk.manager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelbera.digitalhealth.novopen.sdk.SdkError;
import com.pelbera.digitalhealth.novopen.sdk.SdkModel;
import com.pelbera.digitalhealth.novopen.sdk.SdkModelConsumer;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * A subscriber that records (and, if asked, prints) the models and errors the Manager delivers on
 * the main looper, and runs that looper until the next one awaited arrives.
 */
public class RecordingSubscriber implements SdkModelConsumer {

    public final List<SdkModel> models = new CopyOnWriteArrayList<>();
    public final List<SdkError> errors = new CopyOnWriteArrayList<>();
    private final boolean print;
    /**
     * How many models await has consumed: the next search starts here, so each model is returned
     * at most once, in delivery order.
     */
    private int modelsAwaited;
    private int errorsAwaited;

    public RecordingSubscriber(boolean print) {
        this.print = print;
    }

    @Override
    public void accept(SdkModel model) {
        models.add(model);
        if (print) {
            System.out.println("model: " + model.getLatestAction() + ", manager " + model.getState() + ", nfc " + model.getNfcState());
        }
    }

    @Override
    public void onError(SdkError error) {
        errors.add(error);
        if (print) {
            System.out.println("error: " + error.getCode() + ", " + error.getMessage());
        }
    }

    /** The next model, after those awaited before, whose latest action is this one, once the manager is idle again. */
    public SdkModel await(SdkModel.Action action) throws Exception {
        // Models with this action but a manager that is not idle are skipped, not consumed.
        return await(model -> model.getLatestAction() == action && model.getState() == SdkModel.ManagerState.IDLE);
    }

    public SdkModel await(Predicate<SdkModel> wanted) throws Exception {
        modelsAwaited = next(models, modelsAwaited, wanted);
        return models.get(modelsAwaited - 1);
    }

    /** The next error, after those awaited before, with this code. */
    public SdkError awaitError(SdkError.Code code) throws Exception {
        errorsAwaited = next(errors, errorsAwaited, error -> error.getCode() == code);
        return errors.get(errorsAwaited - 1);
    }

    private <T> int next(List<T> list, int from, Predicate<T> wanted) throws Exception {
        // 2000 rounds with a 10 ms sleep each give up after about 20 s, plus the time spent
        // idling.
        for (int i = 0; i < 2000; i++) {
            // Runs what was posted to the main looper, where deliveries arrive, before scanning.
            shadowOf(Looper.getMainLooper()).idle();
            for (int index = from; index < list.size(); index++) {
                if (wanted.test(list.get(index))) {
                    // The store hands a model out before it keeps it as its own: let it finish, so
                    // that the Manager's next call reads the model delivered.
                    CompletableFuture.runAsync(() -> { }, ComponentManager.getSdkExecutor().getStoreExecutor()).get();
                    // One past the match, which becomes the start of the next search.
                    return index + 1;
                }
            }
            Thread.sleep(10);
        }
        // The message lists the model count even when an error was awaited.
        throw new AssertionError("not delivered; got " + models.size() + " models, errors " + errors);
    }
}
