/*
 * Wraps a LogDetection so it can travel through an Android Parcel, using Parceler's
 * IdentityCollection to track instances. writeToParcel and CREATOR each start a fresh identity map
 * and call the static write and read, which callers can also use directly with one shared map.
 * Both methods must handle the nine fields in the same order: cmRadius, qrSize, assortment,
 * qrCode, x, pxRadius, y, measurement, cullType. Reordering one side alone makes every later value
 * read wrongly.
 */
package ee.almemex.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class LogDetection$$Parcelable
    implements Parcelable, ParcelWrapper<LogDetection>
{

    private LogDetection detection;

    public LogDetection$$Parcelable(LogDetection detection)
    {
        this.detection = detection;
    }

    @Override
    public LogDetection getParcel()
    {
        return detection;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        write(detection, parcel, flags, new IdentityCollection());
    }

    /**
     * Always writes an identity key first. If this map has already written the instance, only its
     * existing key is written and no fields follow, so read resolves it as a back-reference.
     */
    public static void write(LogDetection detection, Parcel parcel, int flags, IdentityCollection identityMap)
    {
        int id = identityMap.getKey(detection);
        if (id!= -1)
        {
            parcel.writeInt(id);
            return;
        }
        // put registers the instance and returns the key that read will later look up.
        parcel.writeInt(identityMap.put(detection));
        // Each nullable value is preceded by a marker: -1 for null, 1 for present.
        if (detection.getCmRadius() == null)
        {
            parcel.writeInt(-1);
        } else
        {
            parcel.writeInt(1);
            parcel.writeDouble(detection.getCmRadius().doubleValue());
        }
        // Trace: a null cmRadius followed by a qrSize of 2.5 writes -1, then 1 and the double 2.5.
        if (detection.getQrSize() == null)
        {
            parcel.writeInt(-1);
        } else
        {
            parcel.writeInt(1);
            parcel.writeDouble(detection.getQrSize().doubleValue());
        }
        if (detection.getAssortment() == null)
        {
            parcel.writeInt(-1);
        } else
        {
            parcel.writeInt(1);
            parcel.writeInt(detection.getAssortment().intValue());
        }
        // qrCode has no marker because Parcel.writeString records a null String itself, and
        // readString on the read side matches it.
        parcel.writeString(detection.getQrCode());
        if (detection.getX() == null)
        {
            parcel.writeInt(-1);
        } else
        {
            parcel.writeInt(1);
            parcel.writeInt(detection.getX().intValue());
        }
        if (detection.getPxRadius() == null)
        {
            parcel.writeInt(-1);
        } else
        {
            parcel.writeInt(1);
            parcel.writeDouble(detection.getPxRadius().doubleValue());
        }
        if (detection.getY() == null)
        {
            parcel.writeInt(-1);
        } else
        {
            parcel.writeInt(1);
            parcel.writeInt(detection.getY().intValue());
        }
        if (detection.getMeasurement() == null)
        {
            parcel.writeInt(-1);
        } else
        {
            parcel.writeInt(1);
            parcel.writeInt(detection.getMeasurement().intValue());
        }
        if (detection.getCullType() == null)
        {
            parcel.writeInt(-1);
        } else
        {
            parcel.writeInt(1);
            parcel.writeInt(detection.getCullType().intValue());
        }
    }

    @Override
    public int describeContents()
    {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    /**
     * Reads the key that write put first and returns the instance already built for that key if
     * there is one, so back-references share one object.
     */
    public static LogDetection read(Parcel parcel, IdentityCollection identityMap)
    {
        int id = parcel.readInt();
        if (identityMap.containsKey(id))
        {
            // A still-reserved id belongs to an instance whose reading has not finished; reaching
            // it again is treated as a loop and stops with an exception.
            if (identityMap.isReserved(id))
            {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (LogDetection)identityMap.get(id);
        }
        LogDetection detection = new LogDetection();
        // The new instance is registered under a reserved key before its fields are read.
        int realId = identityMap.reserve();
        identityMap.put(realId, detection);
        // A negative marker stands for a null value.
        detection.setCmRadius(parcel.readInt() >= 0? parcel.readDouble() : null);
        detection.setQrSize(parcel.readInt() >= 0? parcel.readDouble() : null);
        detection.setAssortment(parcel.readInt() >= 0? parcel.readInt() : null);
        detection.setQrCode(parcel.readString());
        detection.setX(parcel.readInt() >= 0? parcel.readInt() : null);
        detection.setPxRadius(parcel.readInt() >= 0? parcel.readDouble() : null);
        detection.setY(parcel.readInt() >= 0? parcel.readInt() : null);
        detection.setMeasurement(parcel.readInt() >= 0? parcel.readInt() : null);
        detection.setCullType(parcel.readInt() >= 0? parcel.readInt() : null);
        // Also registers the instance under the key read from the parcel, so later back-references
        // with that key return this object.
        identityMap.put(id, detection);
        return detection;
    }

    /**
     * Android looks up this static CREATOR field to rebuild the wrapper; each call uses its own
     * identity map.
     */
    public static final Parcelable.Creator<LogDetection$$Parcelable> CREATOR = new Parcelable.Creator<LogDetection$$Parcelable>()
    {

        @Override
        public LogDetection$$Parcelable createFromParcel(Parcel parcel)
        {
            return new LogDetection$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public LogDetection$$Parcelable[] newArray(int size)
        {
            return new LogDetection$$Parcelable[size];
        }

    };

}
