CREATE TABLE health_report (
    id VARCHAR(64) PRIMARY KEY,
    accountno VARCHAR(32),
    country VARCHAR(8),
    email VARCHAR(128),
    rating FLOAT,
    odr FLOAT,
    cancel FLOAT,
    lateshipment FLOAT,
    refund FLOAT,
    lateresponse FLOAT,
    checkday VARCHAR(10),
    checktime INTEGER
)
