package androidx.databinding;

/**
 * The merged mapper the data-binding compiler writes and DataBindingUtil loads: it asks the
 * app's mapper, which in turn names the libraries' mappers.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.dalnolio.truedx.android.DataBinderMapperImpl());
    }
}
