package seltato;

public class FormParticipantSettingService {
}
