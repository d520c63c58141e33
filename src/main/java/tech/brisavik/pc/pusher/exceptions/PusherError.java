package tech.brisavik.pc.pusher.exceptions;

import java.util.Arrays;

import lombok.Getter;

import org.springframework.http.HttpStatus;

/**
 * Each constant pairs a service error code with the HTTP status it is reported under. Constants
 * built with one argument get status 400.
 */
@Getter
public enum PusherError {


    NORMAL(0, HttpStatus.OK.value()),
    JAVA_INTERNAL(100, HttpStatus.INTERNAL_SERVER_ERROR.value()),

    //1. Данные не найдены. (не произвели никаких выборок из c4adm в файле конфигурации)
    CANT_READ_DEFAULT_CONFIG(300),

    //2. Файл начальной настройки не существует
    DEFAULT_CONFIG_FILE_DOES_NOT_EXIST(301),

    //3. Пуш параметры пусты (как в глобальной так и во внешней конфигурации)
    DEFAULT_AND_EXTERNAL_CONFIG_ARE_EMPTY(302),

    //4. не смог прочитать файл пуш параметров
    CANT_READ_EXTERNAL_CONFIG(303),

    //5. ошибка в конфигурации - нет app_id
    APPID_IS_EMPTY(304),

    //6. Пуш реквизиты не найдены (пустые) и в шаблонах и реквизитах, не смог начитать из c4adm
    CANT_GET_ANY_CREDENTIALS(305),

    //7. не смог начитать из c4adm (получить реквизиты) - по умолчанию
    CANT_GET_DEFAULT_CREDENTIALS(306),

    //8. не смог прочитать, получить реквизиты из внешней конфигурации (config.json)
    CANT_GET_EXTERNAL_CREDENTIALS(307),

    //9. не правильно заполнен файл config.json (не заполнен ни один из путей к конфигам)
    NO_CONFIG_DEFINED(308),

    //10. не смог начитать из c4adm шаблоны, c4adm не ответил как следует (по умолчанию)
    CANT_GET_OR_READ_DEFAULT_TEMPLATES(309),

    //11. нельзя было прочитать шаблоны из внешней конфигурации
    CANT_READ_EXTERNAL_TEMPLATES(310),

    //12. не смог прочитать никаких шаблонов ни в шаблонах ни в файле пуш параметров
    CANT_READ_ANY_TEMPLATES(311),

    //13. нет данных шаблонов в мапе настроек пушей и в мапе пуш параметров из с4адм
    PUSH_SETTINGS_MAP_ERROR(311),

    //14. "невозможно отправить пуши для %s" + apiKey (пустой ключ апи)
    API_KEY_IS_EMPTY(312),

    /**
     * Codes do not follow declaration order: this one is 236, while its neighbours run from 312 to
     * 315.
     */
    NO_RESULT(236),

    TASKS_QUEUE_IS_FULL(313),

    TOKEN_OBTAINING_ERROR(314),

    INCORRECT_DEVICE_TYPE(315);

    private final int value;

    private final int httpCode;


    PusherError(int value) {
        this(value, 400);
    }

    PusherError(int value, int httpCode) {
        this.value = value;
        this.httpCode = httpCode;
    }

    /**
     * Searches the codes in declaration order, so the shared code 311 always resolves to
     * CANT_READ_ANY_TEMPLATES. An unknown code throws IllegalArgumentException instead of
     * returning null.
     */
    public static PusherError byValue(int value) {

        return Arrays.stream(values()).filter(v -> v.value == value).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("There's no ServiceError with code " + value));
    }
}
