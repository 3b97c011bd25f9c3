/*
 * Gives public entry points for serializers of built-in Kotlin types. Extension functions on the
 * types' companions cover primitives, Duration and a few imported types, and factory functions
 * cover arrays, collections, pairs, triples and Nothing. Every body only returns a value or passes
 * its argument serializers straight on, so callers never name the implementing types. nullable
 * adds null support to any non-null serializer.
 */
package app.serialization

import Cc.KClass
import Sc.KSerializer
import Wc.*
import kotlin.time.Duration

/**
 * Unit is an object with no companion, so this function extends Unit itself and is called as
 * Unit.serializer().
 */
public fun Unit.serializer(): KSerializer<Unit> = c1_2
/**
 * Primitive serializers extend the companion object, so they are reached as Int.serializer() or
 * String.serializer().
 */
public fun Byte.Companion.serializer(): KSerializer<Byte> = l_2
public fun Short.Companion.serializer(): KSerializer<Short> = H0_2
public fun Int.Companion.serializer(): KSerializer<Int> = L_2
public fun Long.Companion.serializer(): KSerializer<Long> = W_2
public fun Boolean.Companion.serializer(): KSerializer<Boolean> = i_2
public fun Char.Companion.serializer(): KSerializer<Char> = p_2
public fun String.Companion.serializer(): KSerializer<String> = I0_2
public fun Float.Companion.serializer(): KSerializer<Float> = E_2
public fun Double.Companion.serializer(): KSerializer<Double> = u_2

public fun Duration.Companion.serializer(): KSerializer<Duration> = v_2
public fun Fc.a_2.a_3.serializer(): KSerializer<Fc.a_2> = d1_2
public fun hc.w_2.a_2.serializer(): KSerializer<hc.w_2> = S0_2
public fun hc.y_2.a_2.serializer(): KSerializer<hc.y_2> = V0_2
public fun hc.A_2.a_2.serializer(): KSerializer<hc.A_2> = Y0_2
public fun hc.D_2.a_2.serializer(): KSerializer<hc.D_2> = b1_2


/**
 * Composite serializers get their element, key and value serializers from the caller and pass them
 * on in the order given. The body is evaluated on each call.
 */
public fun <T> listSerializer(elementSerializer: KSerializer<T>): KSerializer<List<T>> =
        f_2(elementSerializer)

public fun <T> setSerializer(elementSerializer: KSerializer<T>): KSerializer<Set<T>> =
        S_2(elementSerializer)

public fun <K, V> mapSerializer(
        keySerializer: KSerializer<K>,
        valueSerializer: KSerializer<V>
): KSerializer<Map<K, V>> =
        P_2(keySerializer, valueSerializer)

public fun <K, V> mapEntrySerializer(
        keySerializer: KSerializer<K>,
        valueSerializer: KSerializer<V>
): KSerializer<Map.Entry<K, V>> =
        Y_2(keySerializer, valueSerializer)

public fun <K, V> pairSerializer(
        keySerializer: KSerializer<K>,
        valueSerializer: KSerializer<V>
): KSerializer<Pair<K, V>> =
        m0_2(keySerializer, valueSerializer)

public fun <A, B, C> tripleSerializer(
        aSerializer: KSerializer<A>,
        bSerializer: KSerializer<B>,
        cSerializer: KSerializer<C>
): KSerializer<Triple<A, B, C>> =
        O0_2(aSerializer, bSerializer, cSerializer)

/**
 * Array serializers take no arguments because the array type already fixes the element type.
 */
public fun ByteArraySerializer(): KSerializer<ByteArray> = k_2
public fun ShortArraySerializer(): KSerializer<ShortArray> = G0_2
public fun IntArraySerializer(): KSerializer<IntArray> = K_2
public fun LongArraySerializer(): KSerializer<LongArray> = V_2
public fun UByteArraySerializer(): KSerializer<UByteArray> = R0_2
public fun UShortArraySerializer(): KSerializer<UShortArray> = a1_2
public fun UIntArraySerializer(): KSerializer<UIntArray> = U0_2
public fun ULongArraySerializer(): KSerializer<ULongArray> = X0_2
public fun FloatArraySerializer(): KSerializer<FloatArray> = D_2
public fun DoubleArraySerializer(): KSerializer<DoubleArray> = t_2
public fun BooleanArraySerializer(): KSerializer<BooleanArray> = h_2
public fun CharArraySerializer(): KSerializer<CharArray> = o_2

public fun nothingSerializer(): KSerializer<Nothing> = g0_2


// serializer for an array of elements of the given class
public fun <T : Any, E : T?> contextualSerializer(kClass: KClass<T>, elementSerializer: KSerializer<E>): KSerializer<Array<E>> =
        C0_2(kClass, elementSerializer)



/**
 * Returns the receiver itself, cast to KSerializer<T?>, when its descriptor already reports
 * nullable. Otherwise it hands the receiver to h0_2.
 */
public fun <T: Any> KSerializer<T>.nullable(): KSerializer<T?> = if (descriptor.isNullable) this as KSerializer<T?> else h0_2(this)
