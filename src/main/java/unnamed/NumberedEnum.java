package unnamed;

import com.google.firebase.encoders.proto.ProtoEnum;

/**
 * Firebase's ProtoEnum under this project's name: an enum constant with its own wire number.
 */
public interface NumberedEnum extends ProtoEnum {
}
