/** A saved record opened for reading: the same stream as DataStream. */
public interface RecordSource extends DataStream {
}
