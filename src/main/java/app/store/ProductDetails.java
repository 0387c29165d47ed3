package app.store;

import android.content.Intent;
import android.os.Parcel;

import api.Serializer;

import client.BaseClient;

import codec.Decoder;

import com.google.android.gms.games.internal.zzce;
import com.google.android.gms.internal.games.zza;
import com.google.android.gms.internal.play_billing.y1_2;

import core.ValueProvider;

import org.json.JSONObject;

import app.games.client.CharConfig;

import tasks.TaskSource;

/**
 * Holds no instance fields, so every instance behaves the same, including the three shared ones.
 */
public final class ProductDetails implements ValueProvider, Decoder, Serializer
{
    public static final ProductDetails instanceOne = new ProductDetails();
    public static final ProductDetails instanceTwo = new ProductDetails();
    public static final ProductDetails instanceThree = new ProductDetails();

    public ProductDetails(final int variant) {
    }

    public ProductDetails(final JSONObject jsonObject) {
        jsonObject.optString("billingPeriod");
        jsonObject.optString("priceCurrencyCode");
        jsonObject.optString("formattedPrice");
        jsonObject.optLong("priceAmountMicros");
        jsonObject.optInt("recurrenceMode");
        jsonObject.optInt("billingCycleCount");
    }

    private ProductDetails() {
    }

    /**
     * Checks that bytes[index, limit) is well-formed UTF-8. An empty or all-ASCII range is valid,
     * and a sequence cut off at limit makes the result false. For example, C3 A9 passes but a lone
     * C3 fails.
     */
    public static boolean isValidUtf8(final byte[] bytes, int index, final int limit) {
        // Fast path: non-negative signed bytes are ASCII and need no state.
        while (index < limit && bytes[index] >= 0) {
            ++index;
        }
        final boolean valid = true;
        int state;
        scan: {
            if (index < limit) {
                while (index < limit) {
                    int next = index + 1;
                    state = bytes[index];
                    advance: {
                        if (state < 0) {
                            malformed: {
                                // Two-byte lead 0xC2..0xDF. Leads below -62 are continuation bytes
                                // or overlong starts and end up malformed.
                                if (state < -32) {
                                    if (next >= limit) {
                                        break scan;
                                    }
                                    if (state >= -62) {
                                        index = next + 1;
                                        if (bytes[next] <= -65) {
                                            continue;
                                        }
                                    }
                                } else {
                                    if (state < -16) {
                                        if (next < limit - 1) {
                                            final int third = next + 1;
                                            final byte second = bytes[next];
                                            // Rejects overlong forms after 0xE0, where the second
                                            // byte must be at least 0xA0. Also rejects UTF-16
                                            // surrogates after 0xED, where the second byte must be
                                            // below 0xA0.
                                            if (second <= -65 && (state != -32 || second >= -96) && (state != -19 || second < -96)) {
                                                index = third + 1;
                                                if (bytes[third] <= -65) {
                                                    continue;
                                                }
                                            }
                                            break malformed;
                                        }
                                    } else if (next < limit - 2) {
                                        final int third = next + 1;
                                        int second = bytes[next];
                                        if (second <= -65) {
                                            second += 112;
                                            // Range check for four-byte leads. With second+112 in
                                            // -16..47, the sum must fall in [0, 2^30). F0 90 gives
                                            // 0 and passes, while F4 90 gives 0x40000000 and
                                            // fails, as does any lead above F4.
                                            if (second + (state << 28) >> 30 == 0) {
                                                final int fourth = third + 1;
                                                if (bytes[third] <= -65) {
                                                    next = fourth + 1;
                                                    if (bytes[fourth] <= -65) {
                                                        // next already points past the fourth byte, so all
                                                        // four are consumed.
                                                        break advance;
                                                    }
                                                }
                                            }
                                        }
                                        break malformed;
                                    }
                                    // The input ends inside a multi-byte sequence: fold the pending bytes into the state.
                                    final ProductDetails instance = y1_2.a;
                                    // Every path below leaves state nonzero, so a truncated
                                    // sequence always returns false. remaining is at most 2,
                                    // because each branch above needed one more byte than was
                                    // left.
                                    final int remaining = limit - next;
                                    state = bytes[next - 1];
                                    if (remaining != 0) {
                                        int shifted;
                                        if (remaining != 1) {
                                            if (remaining != 2) {
                                                throw new AssertionError();
                                            }
                                            final byte second = bytes[next];
                                            final byte third = bytes[next + 1];
                                            if (state <= -12 && second <= -65 && third <= -65) {
                                                shifted = third << 16;
                                                state ^= second << 8;
                                                state = shifted ^ state;
                                                break scan;
                                            }
                                        } else {
                                            final byte second = bytes[next];
                                            if (state <= -12 && second <= -65) {
                                                shifted = second << 8;
                                                state = shifted ^ state;
                                                break scan;
                                            }
                                        }
                                    } else if (state <= -12) {
                                        break scan;
                                    }
                                }
                            }
                            state = -1;
                            break scan;
                        }
                    }
                    index = next;
                }
            }
            // Reached only when the loop has consumed every byte.
            state = 0;
        }
        return state != 0 ? false : valid;
    }

    @Override
    public String getName() {
        return "customPropertiesExtraHolder";
    }

    @Override
    public void accept(final Object client, final Object completion) {
        final BaseClient holder = (Holder)client;
        final TaskSource resultCallback = (TaskSource)completion;
        final Parcel parcel = ((zzce)holder.getService()).H(zza.o(), 9003);
        final Intent intent = (Intent)CharConfig.readTyped(parcel, Intent.CREATOR);
        // The Intent has to be read before recycling; the parcel must not be touched after this
        // line.
        parcel.recycle();
        resultCallback.setResult(intent);
    }
}
