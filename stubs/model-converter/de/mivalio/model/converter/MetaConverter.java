/*
 * Replacement for the maker's converter library, which can't be had here. It holds only the
 * members this project calls, written from those calls.
 */
package de.mivalio.model.converter;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Fills a destination object of type D from an origin of type O, with meta information M.
 */
public interface MetaConverter<D, O, M> {

    void update(D dest, O orig, M meta);

    default void update(D dest, O orig) {
        update(dest, orig, null);
    }

    /**
     * A new D, found from the type arguments the implementing class gives this interface, filled
     * by update; a null origin gives the new D unfilled.
     */
    default D convert(O orig, M meta) {

        D dest = newDestination();

        if (Objects.nonNull(orig)) {
            update(dest, orig, meta);
        }

        return dest;
    }

    default List<D> convertList(O[] origs, M meta) {

        List<D> list = new ArrayList<>();

        for (O orig : origs) {
            list.add(convert(orig, meta));
        }

        return list;
    }

    @SuppressWarnings("unchecked")
    private D newDestination() {

        for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
            for (Type generic : type.getGenericInterfaces()) {
                if (generic instanceof ParameterizedType parameterized && parameterized.getRawType() == MetaConverter.class) {
                    try {
                        return ((Class<D>) parameterized.getActualTypeArguments()[0]).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }

        throw new IllegalStateException("Unable to find the destination type of " + getClass());
    }
}
