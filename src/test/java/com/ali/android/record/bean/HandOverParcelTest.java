/*
 * Each test fills a bean's own plain fields with distinct values by reflection, passes it through
 * a Parcel or copy, and compares field by field. Field types other than primitives, String,
 * String[] and lists are left out unless a test fills and checks them separately. Inherited fields
 * are never filled or checked.
 */
package com.ali.android.record.bean;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import com.ali.android.record.bean.bubble.BubbleState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The recording screens hand their state to each other as Parcelable extras, which a phone writes
 * to a Parcel and reads back in the next screen. Every field set on one side must arrive under the
 * same name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HandOverParcelTest {

    @Test
    public void recordInfoArrivesWhole() throws Exception {
        // segments is neither filled nor compared, so this test does not cover it.
        RecordInfo info = fill(new RecordInfo(), "segments");
        // fill skips non-plain types, so the nested state is filled on its own and checked on its
        // own below.
        info.bubbleState = fill(new BubbleState());
        RecordInfo copy = roundTrip(info, RecordInfo.CREATOR);
        assertSame(info, copy, "segments", "bubbleState");
        assertSame(info.bubbleState, copy.bubbleState);
    }

    /** The editor hands the post screen a copy. */
    @Test
    public void recordInfoCopyIsWhole() throws Exception {
        RecordInfo info = fill(new RecordInfo());
        // Checks the copy path rather than a Parcel; every plain field must be carried over.
        assertSame(info, RecordInfo.copyOf(info));
    }

    @Test
    public void draftArrivesWhole() throws Exception {
        DraftVideoInfo draft = fill(new DraftVideoInfo(), "pasters");
        assertSame(draft, roundTrip(draft, DraftVideoInfo.CREATOR), "pasters");
    }

    @Test
    public void musicAndEffectArriveWhole() throws Exception {
        MusicInfo music = fill(new MusicInfo());
        assertSame(music, roundTrip(music, MusicInfo.CREATOR));
        VideoEffectInfo effect = fill(new VideoEffectInfo());
        assertSame(effect, roundTrip(effect, VideoEffectInfo.CREATOR));
    }

    /**
     * Writes, rewinds to 0, and reads back with the bean's own CREATOR, as the next screen would.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // Fails if the reader stops before the writer's last byte, which catches a field written
        // but never read.
        assertEquals("whole parcel read", parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
        return copy;
    }

    /** Gives every field the class declares a value of its own, different from its default. */
    private static <T> T fill(T target, String... skip) throws Exception {
        // Incremented before each use, so the first filled field gets n = 2.
        int n = 1;
        for (Field field : fields(target.getClass())) {
            if (Arrays.asList(skip).contains(field.getName()) || !isPlain(field.getType())) {
                continue;
            }
            Class<?> type = field.getType();
            n++;
            // Values come from the counter and the field name, so no two fields share a value. For
            // example, n = 3 gives an int 1003, a float 3/7 and a String of the field name with 3
            // appended. A boolean is flipped from its current value, so it always differs from the
            // default.
            Object value = type == String.class ? field.getName() + n
                    : type == int.class ? 1000 + n
                    : type == long.class ? 100000L + n
                    : type == float.class ? n / 7f
                    : type == double.class ? n / 7d
                    : type == boolean.class ? !field.getBoolean(target)
                    : type == byte.class ? (byte) n
                    : type == String[].class ? new String[]{field.getName(), "x" + n}
                    : new ArrayList<>(Arrays.asList(field.getName(), "y" + n));
            field.set(target, value);
        }
        return target;
    }

    /**
     * Equality field by field, not identity; it shares only its name with JUnit's assertSame.
     */
    private static void assertSame(Object expected, Object actual, String... skip) throws Exception {
        assertNotNull(actual);
        for (Field field : fields(expected.getClass())) {
            if (Arrays.asList(skip).contains(field.getName()) || !isPlain(field.getType())) {
                continue;
            }
            Object a = field.get(expected);
            Object b = field.get(actual);
            // Arrays are compared by content through lists, since array equals compares identity.
            if (a instanceof Object[]) {
                assertEquals(field.getName(), Arrays.asList((Object[]) a), Arrays.asList((Object[]) b));
            } else {
                assertEquals(field.getName(), a, b);
            }
        }
    }

    /**
     * The field types fill knows how to set, plus their compare counterparts.
     */
    private static boolean isPlain(Class<?> type) {
        return type.isPrimitive() || type == String.class || type == String[].class
                || type == ArrayList.class || type == java.util.List.class;
    }

    private static java.util.List<Field> fields(Class<?> type) {
        java.util.List<Field> result = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            // Static fields such as CREATOR are left out.
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                result.add(field);
            }
        }
        return result;
    }
}
